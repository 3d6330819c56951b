/*
 * Handles two buttons on the listing editor: mode 0 asks the user to confirm a one-month renewal
 * at the listing's monthly_price, and any other mode submits the cropped image.
 */
package app.ui;

import app.callbacks.DialogActionListener;
import app.callbacks.DialogClickHandler;
import app.util.AppUtils;

import com.selvalor.boxit.BoxitApp;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PublishClickListener implements View.OnClickListener {


    public final ResultViews host;
    public final int mode; public final JSONObject listing; public PublishClickListener(final ResultViews host,final JSONObject listing,final int mode){this.host=host;this.listing=listing;this.mode=mode;}
      @Override
      public void onClick(final View clickedView){
        switch(mode){case 0:(new AlertDialog.Builder(host.activity).setMessage("تجديد الإعلان شهراً بنفس الصورة بسعر "+AppUtils.formatThousands(listing.optLong("monthly_price",0))+" نقطة؟ بينخصم من نقاطك هلّق والشهر بيضاف بعد المدة المتبقية بعد موافقة الإدارة (وإذا انرفض بترجعلك النقاط).").setPositiveButton("جدّد",new DialogClickHandler(host,8)).setNegativeButton("إلغاء",null)).show();break;
        // Submission does nothing while app.adSubmitting is true, and without imageData it only
        // shows a prompt. The plan comes from the checked radio child's index in host.items,
        // falling back to the first item. The image is Base64-encoded with NO_WRAP, so it is a
        // single line. Plans other than "paid" are submitted at once and the editor closes; "paid"
        // first shows a confirmation that hands the image and plan to DialogActionListener with
        // code 2.
        default:final ResultViews p=host;final ArrayList<String> plans=p.items;final BoxitApp app=p.app; if(!app.adSubmitting){ if(p.imageData == null) p.statusView.setText("اختر صورة وقصّها أولاً"); else{int planIndex=-1;for(int i=0;i<p.choiceGroup.getChildCount();i++)if(p.choiceGroup.getChildAt(i).getId()==p.choiceGroup.getCheckedRadioButtonId())planIndex=i;final String plan=(planIndex>=0&&planIndex<plans.size())?plans.get(planIndex):plans.get(0);final String base64Image=Base64.encodeToString(p.imageData,Base64.NO_WRAP);if(!"paid".equals(plan)){app.sendAd(base64Image,plan);p.dialog.dismiss();} else (new AlertDialog.Builder(p.activity).setTitle("تأكيد الإعلان المدفوع").setMessage("رح ينخصم "+AppUtils.formatThousands(listing.optLong("monthly_price",0))+" نقطة من رصيدك هلّق ويروح الإعلان للإدارة. إذا رفضته بترجعلك النقاط.").setPositiveButton("اخصم وأرسل",new DialogActionListener(p,base64Image,plan,2)).setNegativeButton("إلغاء",null)).show();}}break;}}}
