/*
 * Shows a grid of 16 cells for choosing either a waypoint shape or a color, and reports the chosen
 * cell index to a listener. The constructor sets the content view before InitLayout, which looks
 * up each cell by position in the two id arrays. InitLayout fills each cell with a symbol image on
 * white or with a palette color, and paints the currently selected cell red. A tap on a cell is
 * mapped back to its index by searching itemLayoutId.
 */
package com.telroto.pegasus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroto.pegasus.R;
import com.telroto.pegasus.struct.struct;

public class WptDialog extends Dialog implements
	android.view.View.OnClickListener
{
	public static final int DLG_SHAPE = 0;
	public static final int DLG_COLOR = 1;

	public interface OnSelectListener
	{
		public void onSelect(int selNo);
	}

	private Button btnExit;
	private TextView txtTitle;

	private final OnSelectListener callback;

	private final Context context;
	private final LinearLayout[] itemLayout = new LinearLayout[16];
	private final ImageView[] imgItem = new ImageView[16];
	private final int[] itemLayoutId =
	{
		R.id.Layout01, R.id.Layout02, R.id.Layout03, R.id.Layout04,
		R.id.Layout05, R.id.Layout06, R.id.Layout07, R.id.Layout08,
		R.id.Layout09, R.id.Layout10, R.id.Layout11, R.id.Layout12,
		R.id.Layout13, R.id.Layout14, R.id.Layout15, R.id.Layout16
	};
	private final int[] imgItemId =
	{
		R.id.imgItem01, R.id.imgItem02, R.id.imgItem03, R.id.imgItem04,
		R.id.imgItem05, R.id.imgItem06, R.id.imgItem07, R.id.imgItem08,
		R.id.imgItem09, R.id.imgItem10, R.id.imgItem11, R.id.imgItem12,
		R.id.imgItem13, R.id.imgItem14, R.id.imgItem15, R.id.imgItem16
	};

	/**
	 * Any value other than DLG_SHAPE is treated as color mode.
	 */
	private int dialogMode = -1;
	/**
	 * Index of the cell highlighted on open; a value outside 0 to 15 highlights none.
	 */
	private final int selNo;

	public WptDialog(final Context context, final int mode, final int selNo, final OnSelectListener callback)
	{
		super(context);

		this.context = context;
		this.dialogMode = mode;
		this.selNo = selNo;
		this.callback = callback;

		setContentView(R.layout.dialog_wpt);

		InitLayout();
	}

	private void InitLayout()
	{
		this.txtTitle = findViewById(R.id.txtTitle);
		if (dialogMode == DLG_SHAPE)
		{
			txtTitle.setText(R.string.edit_wpt_shape);
		}
		else
		{
			txtTitle.setText(R.string.edit_wpt_color);
		}

		this.btnExit = findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override public void onClick(final View v)
			{
				dismiss();
			}
		});

		for (int i = 0; i < itemLayout.length; i++)
		{
			itemLayout[i] = findViewById(itemLayoutId[i]);
			itemLayout[i].setOnClickListener(this);

			imgItem[i] = findViewById(imgItemId[i]);

			// struct.symbolPtr and the palette must each hold at least 16 entries, since i runs up
			// to 15.
			if (dialogMode == DLG_SHAPE)
			{
				imgItem[i].setImageResource(struct.symbolPtr[i]);
				imgItem[i].setBackgroundColor(Color.WHITE);
			}
			else
			{
				imgItem[i].setImageResource(0);
				imgItem[i].setBackgroundColor(struct.getPalette()[i].getColor());
			}

			if (i == selNo)
			{
				itemLayout[i].setBackgroundColor(Color.RED);
			}
		}
	}

    @Override
	public void onClick(final View v)
    {
		final int id = v.getId();
		int index = -1;

		for (int i = 0; i < itemLayoutId.length; i++)
		{
			if (itemLayoutId[i] == id)
			{
				itemLayout[i].setBackgroundColor(Color.RED);
				index = i;
				break;
			}
		}

		// Without a callback the tapped cell turns red, but the dialog stays open and earlier
		// highlights are not cleared.
		if (callback != null)
		{
			// index is -1 only if the clicked view's id matches no cell id.
			callback.onSelect(index);
			dismiss();
		}
	}
}
