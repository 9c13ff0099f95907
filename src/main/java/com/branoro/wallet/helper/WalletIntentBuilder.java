package com.branoro.wallet.helper;

import android.content.Intent;

import com.branoro.helper.IntentBuilder;
import com.branoro.wallet.rest.result.PaymentRecordResult;

public class WalletIntentBuilder extends IntentBuilder {

    protected static final String INTENT_ACTION_ChangeDetailActivity = INTENT_ACTION_MIDEA
            + "ChangeDetailActivity";

    protected static final String INTENT_ACTION_ReceiptSettingActivity = INTENT_ACTION_MIDEA
            + "ReceiptSettingActivity";
    
    
    /**
     * The extra key is spelled "change_datail_data" and must be read back with exactly that
     * spelling.
     */
    public static Intent buildChangeDetail(PaymentRecordResult.content detail){
        Intent intent = new Intent(INTENT_ACTION_ChangeDetailActivity);
        intent.putExtra("change_datail_data", detail);
        
        return intent;
    }
    
    /**
     * The Intent carries only the action and no extras.
     */
    public static Intent buildReceiptSetting(){
        Intent intent = new Intent(INTENT_ACTION_ReceiptSettingActivity);
        
        return intent;
    }
    
    
}
