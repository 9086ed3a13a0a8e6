package com.cyrerio.exo_fanclub.androidapp.ui.view.specific;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrelix.android.widget.ScalableLayout;
import com.cyrelix.lib.android.ml.MLCommonView;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.ui.view.ML_ProgressBar;

public class    VSIntro         extends MLCommonView<FrameLayout>
{
	
	// ########################################################################
	// # VIEWS.
	// ########################################################################
	private             ML_ProgressBar              mPB_Loading         ;
	
	
	// ########################################################################
	// # SHOW.
	// ########################################################################
	public          void        setProgress             (final    int pProgress   )
	{
		// The bar only exists once the constructor has made it. Any call that arrives before that
		// is dropped, not queued.
		if( mPB_Loading != null ) {     mPB_Loading.setProgress( pProgress );   }
	}
	
	
	// ########################################################################
	// # CONSTRUCTOR.
	// ########################################################################
	public                          VSIntro         (final    MLContent    pMLContent   )
	{
		super( pMLContent );
		
		setView( new FrameLayout( getMLActivity() ) );
			getView().setClickable( true );
			// Consume touches so they do not reach views underneath
			getView().setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View pV)
				{
				}
			} );
					// The background is added first, so it draws beneath every later child of the
					// frame. CENTER_CROP fills the screen while keeping the aspect ratio and trims
					// the edges that do not fit.
					ImageView lIV_BG = new ImageView( getMLActivity() );
					lIV_BG.setScaleType( ImageView.ScaleType.CENTER_CROP );
					lIV_BG.setImageResource( R.drawable.android_bg );
					getView().addView( lIV_BG, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
			
			// The bar's own view goes into the frame at full width and dp(3) high, pinned to the
			// top edge.
			mPB_Loading = new ML_ProgressBar( getMLContent() );
			getView().addView( mPB_Loading.getView(), new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, (int)Tool_App.dp(3), Gravity.FILL_HORIZONTAL | Gravity.TOP ) );
				ScalableLayout lSL_Logo = new ScalableLayout( getMLActivity(), 640, 310 );
					// The logo sits at x 137 and is 366 wide, so 137 + 366 = 503 leaves 137 on the
					// right and centers it in the 640 grid.
					lSL_Logo.addNewImageView( R.drawable.intro_logo_android, 137, 0, 366, 275 );
					FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL );
					fllp.topMargin    = Tool_App.dp( 10 );
					fllp.bottomMargin = Tool_App.dp( 10 );
					getView().addView( lSL_Logo, fllp );
				ScalableLayout lSL_CopyRight = new ScalableLayout( getMLActivity(), 640, 80 );
					lSL_CopyRight.addNewImageView( R.drawable.intro_copyright_android, 47, 0, 546, 64 );
					FrameLayout.LayoutParams fllp1 = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM );
					fllp1.topMargin    = Tool_App.dp( 10 );
					fllp1.bottomMargin = Tool_App.dp( 10 );
					getView().addView( lSL_CopyRight, fllp1 );
				
	}
}
