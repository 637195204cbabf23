/*
 * Checks whether a resource key is registered as an internal plugin. It reads registry entries
 * under a fixed path through RegDao and compares each entry's key, reached via one shared
 * instance.
 */
package com.telmerex.imusic.service;

import android.content.Context;
import android.text.TextUtils;

import com.telmerex.module.db.dao.RegDao;
import com.telmerex.module.db.entity.RegEntity;

import java.util.List;

public class RegService {
    private static RegService mInstance;

    /**
     * Created on the first call and reused afterward.
     */
    public static RegService getInstance(){
        if (mInstance == null) {
            mInstance = new RegService();
        }
        return mInstance;
    }

    public boolean isInternalPlugin(Context c,String resKey){
        boolean flag = false;
        List<RegEntity> listRegs = null;
        RegDao dao = new RegDao(c);

        listRegs = dao.queryRegs("system/runtime/plugin/internal");
        if (listRegs != null && listRegs.size() > 0) {
            for (RegEntity reg : listRegs) {
                // The OR keeps any earlier match, so a single equal key yields true;
                // TextUtils.equals also treats two null keys as equal.
                flag |= TextUtils.equals(reg.key, resKey);
            }
        }else {
            flag = false;
        }
        return flag;
    }
}
