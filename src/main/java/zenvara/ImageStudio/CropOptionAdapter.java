/*
 * Backs the crop-app chooser list: each CropOption becomes one crop_selector row that shows its
 * icon in iv_icon and its title in tv_name.
 */
package zenvara.ImageStudio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the crop apps with their icon and name, one crop_selector row each.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row the list hands back for reuse already has this layout, so inflation happens only
		// when none is given; the icon and title below are rewritten either way.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.crop_selector, parent, false);
		CropOption item = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
		return convertView;
	}
}
