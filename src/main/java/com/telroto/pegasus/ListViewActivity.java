/*
 * Shows the names of Rmc's key values as a single-choice list with the current choice checked, and
 * returns the tapped row to the caller. The caller passes a button number and a selected index as
 * extras; both default to 0 when absent. Tapping a row sets RESULT_OK with the same button number
 * and the tapped position, then finishes.
 */
package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.pegasus.common.Rmc;

public class ListViewActivity extends AppCompatActivity {

    public static final String EXTRA_BTN_NO = "EXTRA_BTN_NO";
    public static final String EXTRA_SEL_IDX = "EXTRA_SEL_IDX";

    private Context context;

    /**
     * Echoed back unchanged so the caller can tell which button the choice belongs to.
     */
    private int btnNo;
    /**
     * Index of the checked row; the adapter reads it straight from the enclosing activity.
     */
    private int selPos;

    private ListView listView;
    private RemoteAdapter remoteAdapter;
    private String[] arrData;

    private TextView txtTitle;
    private CheckedTextView chkText;
    private String btnName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_list_view);

        Intent intent = getIntent();
        btnNo = intent.getIntExtra(EXTRA_BTN_NO, 0);
        selPos = intent.getIntExtra(EXTRA_SEL_IDX, 0);

        // Rmc's array must be filled before it is read; one row is shown per entry in the same
        // order, so a row position is also an index into Rmc.arrKeyValues.
        Rmc.setArrKeyValues(context);
        arrData = new String[Rmc.arrKeyValues.length];
        for (int i = 0; i < Rmc.arrKeyValues.length; i++) {
            arrData[i] = Rmc.arrKeyValues[i].getKeyName();
        }

        remoteAdapter = new RemoteAdapter(R.layout.activity_item_list, arrData);
        listView = findViewById(R.id.remotelist);
        listView.setAdapter(remoteAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                intent.putExtra(ListViewActivity.EXTRA_BTN_NO, btnNo);
                selPos = position;
                remoteAdapter.notifyDataSetChanged();

                intent.putExtra(ListViewActivity.EXTRA_SEL_IDX, selPos);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * An inner class rather than a static one, so getView can compare each row with the activity's
     * selPos.
     */
    public class RemoteAdapter extends BaseAdapter {

        private String[] arrData;
        private int resId;

        public RemoteAdapter(int resId, String[] arrData) {
            this.resId = resId;
            this.arrData = arrData;
        }

        @Override
        public int getCount() { return arrData.length; }

        @Override
        public Object getItem(int position) { return arrData[position]; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final int pos = position;
            final Context context = parent.getContext();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(this.resId, parent, false);
            }

            CheckedTextView tv = convertView.findViewById(R.id.CheckedTextView1);
            tv.setText(arrData[pos]);

            // Both branches are needed because convertView may be a recycled row that is still
            // checked from an earlier position.
            if (selPos == pos) {
                tv.setChecked(true);
            } else {
                tv.setChecked(false);
            }

            return convertView;
        }
    }
}
