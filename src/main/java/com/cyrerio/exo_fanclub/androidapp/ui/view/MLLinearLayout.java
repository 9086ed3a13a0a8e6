package com.cyrerio.exo_fanclub.androidapp.ui.view;

import android.view.View;
import android.widget.LinearLayout;

import com.cyrelix.lib.android.ml.MLCommonView;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;

/**
 * A LinearLayout for a content's header rows: children sized in dp, or laid out by type.
 */
public class MLLinearLayout extends MLCommonView<LinearLayout>
{
	public enum MLLinearLayout_Style
	{
		Horizontal,
	}

	public enum MLLinearLayout_LayoutType
	{
		/** In a horizontal row: takes the width the other children leave, full height. */
		HorMatchExpand,
	}

	public MLLinearLayout(MLContent pContent, MLLinearLayout_Style pStyle)
	{
		super(pContent);
		setView(new LinearLayout(getMLActivity()));
		getView().setOrientation(LinearLayout.HORIZONTAL);
	}

	/** Adds the view at the given width and height in dp. */
	public void addView(View pView, float pWidthDP, float pHeightDP)
	{
		getView().addView(pView, new LinearLayout.LayoutParams(Tool_App.getPixelFromDP(pWidthDP), Tool_App.getPixelFromDP(pHeightDP)));
	}

	public void addView(View pView, MLLinearLayout_LayoutType pType)
	{
		getView().addView(pView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}
}
