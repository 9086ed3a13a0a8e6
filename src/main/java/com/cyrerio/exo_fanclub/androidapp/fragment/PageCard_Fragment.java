/*
 * Shows one fan card. It reads a card item from the fragment arguments, then fills the card
 * number, a birth-and-name line, the barcode text and the barcode image into views bound by
 * annotation. Closing through the X button or the back key finishes the hosting activity with its
 * orientation-aware finish.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.model.ModelContainer;
import com.cyrerio.smmlib.core.SMMLog;
import com.squareup.picasso.Picasso;
import com.ssomai.android.scalablelayout.ScalableLayout;

public class PageCard_Fragment extends Base_Fragment {
    @BindView(R.id.a_pagecard_sl_card) ScalableLayout mSL_Card;
    @BindView(R.id.a_pagecard_tv_cardno) TextView mTV_CardNo;
    @BindView(R.id.a_pagecard_tv_center) TextView mTV_Center;
    @BindView(R.id.a_pagecard_tv_barcode) TextView mTV_Barcode;
    @BindView(R.id.a_pagecard_iv_barcode) ImageView mIV_Barcode;
    @BindView(R.id.a_pagecard_tv_barcode_error) TextView mTV_BarCode_OnError;

    @BindView(R.id.a_pagecard_sl_btn_x) ScalableLayout mSL_X;

    /**
     * Card data taken from the arguments. It stays null when the "cardData" entry is absent, and
     * then initLayout leaves every card view as the layout declared it.
     */
    ModelContainer.LCard_Item item = null;

    @Override
    protected void log(String pLog) {
        SMMLog.e(getClass().getSimpleName() + "] " + pLog);
    }

    @OnClick(R.id.a_pagecard_sl_btn_x) void onCloseClick() {
        getBase_Activity().finishWithOrientation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pBundle) {
        setRoot(R.layout.fragment_page_card, pInflater, pContainer, pBundle);
        // Requires an arguments bundle to be set. The stored value must be a
        // ModelContainer.LCard_Item, or the cast throws ClassCastException.
        item = (ModelContainer.LCard_Item)getArguments().getSerializable("cardData");
        return super.onCreateView(pInflater, pContainer, pBundle);
    }

    @Override
    protected void initLayout() {
        if (item != null) {
            mSL_Card.setVisibility(View.VISIBLE);
            mTV_CardNo.setText(item.getCardNo());
            // Birth and name are joined by two spaces, so a birth of "0101" and a name of "A" show
            // as "0101  A".
            mTV_Center.setText(item.getBirth() + "  " + item.getName());
            // Picasso fetches the barcode image asynchronously and sets it on the image view when
            // it arrives, so the card can appear before its barcode.
            Picasso.get().load(item.getBarcodeImg()).into(mIV_Barcode);
            mTV_Barcode.setText(item.getBarcode());
            mTV_Barcode.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Finishes the activity first, then still returns the base class result.
        onCloseClick();
        return super.onBackPressed();
    }
}
