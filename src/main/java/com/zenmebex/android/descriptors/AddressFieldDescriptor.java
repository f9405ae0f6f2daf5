package com.zenmebex.android.descriptors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

/**
 * Labeled postal address field; a tap searches the address in whatever map app handles geo URIs.
 */
public class AddressFieldDescriptor extends LabeledTextFieldDescriptor {
    public AddressFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.menu_icon_maps);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        super.bindView(context, design, view, value);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                // The address is the query of a geo URI, as LocationActivity opens locations that
                // have no site map.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
                if (mapIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(mapIntent);
                } else {
                    Toast.makeText(context, R.string.no_map_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
