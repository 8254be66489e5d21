/*
 * Computes a 16-bit CRC over a byte array with a lookup table, returns it as two bytes with the
 * low byte first, and compares two such pairs. makeCRC16 passes each input byte through a
 * 256-entry table. It then gives the 16-bit result to shortToBytes, which splits it high byte
 * first and hands it to changeByteOrder to be reversed or kept. No state is shared between calls,
 * and makeCRC16 builds the table again on each call.
 */
package com.telroto.pegasus.common;

public class CRC16Util {

    private static final String TAG = "CrcUtil";

    /**
     * 새로운 CRC 16 bytes 값을 얻는다.
     * @param data CRC를 생성하고자 하는 byte 배열
     */
    public static byte[] makeCRC16(byte[] data) {
        // A new table is built on every call, so nothing is kept between calls and each call pays
        // for 256 stores.
        int[] CRCTable = CRCTable();
        // The register starts at zero, so an empty array yields {0x00, 0x00}. A null array throws
        // NullPointerException at the loop.
        int CRCResult = 0;

        for (byte b:data) {
            // Each step XORs the register with the byte and keeps the low 8 bits as the table
            // index. That entry is then XORed with the register shifted right by 8. The & 0xff
            // drops the sign extension of a negative byte. Every entry and the shifted register
            // fit in 16 bits, so the register never exceeds 0xFFFF. Example: with register 0 and
            // byte 0x01, the index is 1 and the register becomes 0xC0C1.
            CRCResult = CRCTable[((CRCResult ^ b) & 0xff)] ^ (CRCResult >>> 8);
        }

        // Type 0 makes the result little-endian, so a register of 0x1234 comes back as {0x34,
        // 0x12}. The cast keeps only the low 16 bits, which is all the register holds.
        return shortToBytes((short) CRCResult, 0);
    }

    /**
     * short 값을 2 bytes 배열로 변환한다.
     * @param value byte 배열로 변환하고자 하는 short 값
     * @param type byte 배열의 순서
     *             0 이면 Little Endian (하위 1byte의 값이 먼저 들어온다),
     *             1 이면 Big Endian (상위 1byte의 값이 먼저 들어온다).
     */
    public static byte[] shortToBytes(short value, int type) {
        byte[] bytes = new byte[2];

        // The short is widened to an int with sign extension, so the mask keeps only bits 8 to 15
        // before the shift. For 0x1234 this gives 0x12, and the next line gives 0x34.
        bytes[0] = (byte) ((value & 0xff00) >> 8);
        bytes[1] = (byte) ((value & 0x00ff));

        // At this point the array is high byte first. Type 1 returns it as it is, and type 0
        // reverses it.
        return changeByteOrder(bytes, type);
    }

    /**
     * 배열형 byte 데이터의 순서를 변환한다.
     * @param value 순서를 변환하고자 하는 byte 배열
     * @param type 0 이면 순서를 뒤집고, 1 이면 그대로 반환한다.
     *             그 외의 값이면 0으로 채워진 배열을 반환한다.
     */
    private static byte[] changeByteOrder(byte[] value, int type) {
        int length = value.length;
        // The output array is allocated before the type is checked, which is why an unknown type
        // returns a zero-filled array of the same length.
        byte[] bytes = new byte[length];

        // For type 1 the same array that was passed in is returned, not a copy.
        if (type == 1) {
            return value;
        }
        if (type == 0) {
            for (int index = 0; index < length; index++) {
                // Index 0 takes the last element and the last index takes element 0, so {0x12,
                // 0x34} becomes {0x34, 0x12}. An empty array comes back empty.
                bytes[index] = value[length - (index + 1)];
            }
            return bytes;
        }
        return bytes;
    }

    /**
     * 2개의 CRC 값이 같은지 판별한다.
     * @param crc1 비교 대상
     * @param crc2 비교 대상
     * @return 결과
     */
    public static boolean compareCRC16(byte[] crc1, byte[] crc2) {

        // Only indexes 0 and 1 are compared. Longer arrays count as equal when their first two
        // bytes match, and an array shorter than two bytes throws. Both sides must use the same
        // byte order, and makeCRC16 produces the low byte first.
        if(crc1[0] == crc2[0] && crc1[1] == crc2[1]) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Returns a new array of 256 16-bit entries, which makeCRC16 indexes by one byte value.
     */
    private static int[] CRCTable() {
        int[] table = new int[256];

        // Entries are written in index order, four per line. Changing one value changes every CRC
        // step that reaches that index.
        table[0] = 0x0000; table[1] = 0xC0C1; table[2] = 0xC181; table[3] = 0x0140;
        table[4] = 0xC301; table[5] = 0x03C0; table[6] = 0x0280; table[7] = 0xC241;
        table[8] = 0xC601; table[9] = 0x06C0; table[10] = 0x0780; table[11] = 0xC741;
        table[12] = 0x0500; table[13] = 0xC5C1; table[14] = 0xC481; table[15] = 0x0440;
        table[16] = 0xCC01; table[17] = 0x0CC0; table[18] = 0x0D80; table[19] = 0xCD41;
        table[20] = 0x0F00; table[21] = 0xCFC1; table[22] = 0xCE81; table[23] = 0x0E40;
        table[24] = 0x0A00; table[25] = 0xCAC1; table[26] = 0xCB81; table[27] = 0x0B40;
        table[28] = 0xC901; table[29] = 0x09C0; table[30] = 0x0880; table[31] = 0xC841;
        table[32] = 0xD801; table[33] = 0x18C0; table[34] = 0x1980; table[35] = 0xD941;
        table[36] = 0x1B00; table[37] = 0xDBC1; table[38] = 0xDA81; table[39] = 0x1A40;
        table[40] = 0x1E00; table[41] = 0xDEC1; table[42] = 0xDF81; table[43] = 0x1F40;
        table[44] = 0xDD01; table[45] = 0x1DC0; table[46] = 0x1C80; table[47] = 0xDC41;
        table[48] = 0x1400; table[49] = 0xD4C1; table[50] = 0xD581; table[51] = 0x1540;
        table[52] = 0xD701; table[53] = 0x17C0; table[54] = 0x1680; table[55] = 0xD641;
        table[56] = 0xD201; table[57] = 0x12C0; table[58] = 0x1380; table[59] = 0xD341;
        table[60] = 0x1100; table[61] = 0xD1C1; table[62] = 0xD081; table[63] = 0x1040;
        table[64] = 0xF001; table[65] = 0x30C0; table[66] = 0x3180; table[67] = 0xF141;
        table[68] = 0x3300; table[69] = 0xF3C1; table[70] = 0xF281; table[71] = 0x3240;
        table[72] = 0x3600; table[73] = 0xF6C1; table[74] = 0xF781; table[75] = 0x3740;
        table[76] = 0xF501; table[77] = 0x35C0; table[78] = 0x3480; table[79] = 0xF441;
        table[80] = 0x3C00; table[81] = 0xFCC1; table[82] = 0xFD81; table[83] = 0x3D40;
        table[84] = 0xFF01; table[85] = 0x3FC0; table[86] = 0x3E80; table[87] = 0xFE41;
        table[88] = 0xFA01; table[89] = 0x3AC0; table[90] = 0x3B80; table[91] = 0xFB41;
        table[92] = 0x3900; table[93] = 0xF9C1; table[94] = 0xF881; table[95] = 0x3840;
        table[96] = 0x2800; table[97] = 0xE8C1; table[98] = 0xE981; table[99] = 0x2940;
        table[100] = 0xEB01; table[101] = 0x2BC0; table[102] = 0x2A80; table[103] = 0xEA41;
        table[104] = 0xEE01; table[105] = 0x2EC0; table[106] = 0x2F80; table[107] = 0xEF41;
        table[108] = 0x2D00; table[109] = 0xEDC1; table[110] = 0xEC81; table[111] = 0x2C40;
        table[112] = 0xE401; table[113] = 0x24C0; table[114] = 0x2580; table[115] = 0xE541;
        table[116] = 0x2700; table[117] = 0xE7C1; table[118] = 0xE681; table[119] = 0x2640;
        table[120] = 0x2200; table[121] = 0xE2C1; table[122] = 0xE381; table[123] = 0x2340;
        table[124] = 0xE101; table[125] = 0x21C0; table[126] = 0x2080; table[127] = 0xE041;
        table[128] = 0xA001; table[129] = 0x60C0; table[130] = 0x6180; table[131] = 0xA141;
        table[132] = 0x6300; table[133] = 0xA3C1; table[134] = 0xA281; table[135] = 0x6240;
        table[136] = 0x6600; table[137] = 0xA6C1; table[138] = 0xA781; table[139] = 0x6740;
        table[140] = 0xA501; table[141] = 0x65C0; table[142] = 0x6480; table[143] = 0xA441;
        table[144] = 0x6C00; table[145] = 0xACC1; table[146] = 0xAD81; table[147] = 0x6D40;
        table[148] = 0xAF01; table[149] = 0x6FC0; table[150] = 0x6E80; table[151] = 0xAE41;
        table[152] = 0xAA01; table[153] = 0x6AC0; table[154] = 0x6B80; table[155] = 0xAB41;
        table[156] = 0x6900; table[157] = 0xA9C1; table[158] = 0xA881; table[159] = 0x6840;
        table[160] = 0x7800; table[161] = 0xB8C1; table[162] = 0xB981; table[163] = 0x7940;
        table[164] = 0xBB01; table[165] = 0x7BC0; table[166] = 0x7A80; table[167] = 0xBA41;
        table[168] = 0xBE01; table[169] = 0x7EC0; table[170] = 0x7F80; table[171] = 0xBF41;
        table[172] = 0x7D00; table[173] = 0xBDC1; table[174] = 0xBC81; table[175] = 0x7C40;
        table[176] = 0xB401; table[177] = 0x74C0; table[178] = 0x7580; table[179] = 0xB541;
        table[180] = 0x7700; table[181] = 0xB7C1; table[182] = 0xB681; table[183] = 0x7640;
        table[184] = 0x7200; table[185] = 0xB2C1; table[186] = 0xB381; table[187] = 0x7340;
        table[188] = 0xB101; table[189] = 0x71C0; table[190] = 0x7080; table[191] = 0xB041;
        table[192] = 0x5000; table[193] = 0x90C1; table[194] = 0x9181; table[195] = 0x5140;
        table[196] = 0x9301; table[197] = 0x53C0; table[198] = 0x5280; table[199] = 0x9241;
        table[200] = 0x9601; table[201] = 0x56C0; table[202] = 0x5780; table[203] = 0x9741;
        table[204] = 0x5500; table[205] = 0x95C1; table[206] = 0x9481; table[207] = 0x5440;
        table[208] = 0x9C01; table[209] = 0x5CC0; table[210] = 0x5D80; table[211] = 0x9D41;
        table[212] = 0x5F00; table[213] = 0x9FC1; table[214] = 0x9E81; table[215] = 0x5E40;
        table[216] = 0x5A00; table[217] = 0x9AC1; table[218] = 0x9B81; table[219] = 0x5B40;
        table[220] = 0x9901; table[221] = 0x59C0; table[222] = 0x5880; table[223] = 0x9841;
        table[224] = 0x8801; table[225] = 0x48C0; table[226] = 0x4980; table[227] = 0x8941;
        table[228] = 0x4B00; table[229] = 0x8BC1; table[230] = 0x8A81; table[231] = 0x4A40;
        table[232] = 0x4E00; table[233] = 0x8EC1; table[234] = 0x8F81; table[235] = 0x4F40;
        table[236] = 0x8D01; table[237] = 0x4DC0; table[238] = 0x4C80; table[239] = 0x8C41;
        table[240] = 0x4400; table[241] = 0x84C1; table[242] = 0x8581; table[243] = 0x4540;
        table[244] = 0x8701; table[245] = 0x47C0; table[246] = 0x4680; table[247] = 0x8641;
        table[248] = 0x8201; table[249] = 0x42C0; table[250] = 0x4380; table[251] = 0x8341;
        table[252] = 0x4100; table[253] = 0x81C1; table[254] = 0x8081; table[255] = 0x4040;

        return table;
    }
}
