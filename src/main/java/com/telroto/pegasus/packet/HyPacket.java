/*
 * Builds the fixed 16-byte remote key packet and sends it over the Bluetooth service, or shows a
 * toast and returns false when the service is not connected.
 */
package com.telroto.pegasus.packet;

import android.content.Context;
import android.widget.Toast;

import com.telroto.pegasus.R;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.service.BTCommService;

public class HyPacket
{
	public static final byte[] STX = new byte[] {0x1A, 0x02};
	public static final byte[] ETX = new byte[] {0x1A, 0x03};
	// 원격 키 입력 패킷 전송
	public static boolean sendRemoteKey(final Context context, final BTCommService btService, final int keyVal)
	{
		// 3: 연결됨
		if (btService.getState() != BTCommService.STATE_CONNECTED)
		{
			Toast.makeText(context, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
			return false;
		}

		// Layout: bytes 0-1 hold STX, byte 2 the command 0x20, the key value starts at byte 10,
		// and bytes 14-15 hold ETX; all other bytes stay zero.
		final byte[] packet = new byte[16];

		// STX
		System.arraycopy(STX, 0, packet, 0, STX.length);
		// ETX
		System.arraycopy(ETX, 0, packet, 14, ETX.length);
		// cmd
		packet[2] = 0x20;
		// keyVal
		final byte[] temp = CommonUtil.IntToBytes(keyVal);
		// The key bytes fit before ETX only if IntToBytes returns at most four bytes, and their
		// byte order is whatever IntToBytes produces.
		System.arraycopy(temp, 0, packet, 10, temp.length);

		// packet값 전송
		btService.write(packet);
		return true;
	}

}
