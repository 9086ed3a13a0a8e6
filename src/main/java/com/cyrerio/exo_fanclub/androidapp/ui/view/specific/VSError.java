/*
 * Builds a full-screen error page on a dark gray frame, with a sorry image centered vertically and
 * a row of two image buttons pinned to the bottom. Clicking a button calls onBack or onRefresh,
 * which a subclass must supply. All views are made once in the constructor. Each row is a
 * ScalableLayout that places its children in its own fixed grid.
 */
package com.cyrerio.exo_fanclub.androidapp.ui.view.specific;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ssomai.android.scalablelayout.ScalableLayout;
import com.cyrelix.lib.android.ml.MLCommonView;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;

public abstract class    VSError             extends MLCommonView<FrameLayout>
{
	// ########################################################################
	// # CALLBACKS.
	// ########################################################################
	public    abstract    void    												onBack                  ();
	/**
	 * The refresh button's click listener calls this on the UI thread, and the back button calls
	 * onBack the same way.
	 */
	public    abstract    void    												onRefresh               ();
	
	
	// ########################################################################
	// # VIEWS.
	// ########################################################################
	public       ImageView 	                            mBTN_Back               ;
	private      ImageView                              mBTN_Refresh            ;
	
	
	// ########################################################################
	// # CONSTRUCTOR.
	// ########################################################################
	public                                                  VSError                 (final    MLContent    pMLContent	)
	{
		super( pMLContent );
		
		setView( new FrameLayout( getMLActivity() ) );
			getView().setBackgroundColor( Color.rgb( 35, 35, 35 ) );
				ScalableLayout lSL_Main = new ScalableLayout( getMLActivity(), 640, 320 + 1 );
					// The image is 461 wide at x 89.5 in a 640-wide grid, so 89.5 + 461 = 550.5
					// leaves 89.5 on the right and the image is centered.
					lSL_Main.addNewImageView( R.drawable.img_sorry, 89.5f, 0, 461, 301 );
					FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL );
					fllp.topMargin    = Tool_App.dp( 10 );
					fllp.bottomMargin = Tool_App.dp( 10 );
					getView().addView( lSL_Main, fllp );
				
				ScalableLayout lSL_Main1 = new ScalableLayout( getMLActivity(), 640, 120 );
					// Each button is 275 wide, so back spans 30 to 305 and refresh spans 335 to
					// 610. That leaves 30 units between them and 30 at each edge of the grid.
					mBTN_Back    = lSL_Main1.addNewImageView( R.drawable.btn_back   ,  30, 0, 275, 88 );
					mBTN_Back    .setOnClickListener( new View.OnClickListener() { @Override public void onClick(View pV) {    onBack();    } } );
					mBTN_Refresh = lSL_Main1.addNewImageView( R.drawable.btn_refresh, 335, 0, 275, 88 );
					mBTN_Refresh .setOnClickListener( new View.OnClickListener() { @Override public void onClick(View pV) {    onRefresh(); } } );
					// BOTTOM gravity keeps the button row at the foot of the frame. Because it is
					// added after the image row, it draws on top wherever the two overlap on short
					// screens.
					FrameLayout.LayoutParams fllp1 = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM );
					fllp1.topMargin    = Tool_App.dp( 10 );
					fllp1.bottomMargin = Tool_App.dp( 10 );
					getView().addView( lSL_Main1, fllp1 );
	}
}
