/*
 * Every 1800 ticks, logs in through UserManager when its state is 0 or 3. It then refreshes the
 * user and the pending-upload status.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.wifi.PublicWifiApi;

public class HeartbeatTask extends ScheduledTask{
    int period = 1800;
    public HeartbeatTask(Context context) {
        super(context);
    }

    @Override
    public boolean shouldRun(int times) {
        return times % period == 0;
    }

    @Override
    public void execute() {
        // Any exception is printed and swallowed, so a failed login stops the later refreshes
        // without reaching the scheduler.
        try{
            if(UserManager.getInstance(context).getState()==0||UserManager.getInstance(context).getState()==3)
            {
                UserManager.getInstance(context).login(UserManager.createEmptyCallback());
            }
            UserManager.getInstance(context).refresh(UserManager.createEmptyCallback());//刷新缓存
            new PublicWifiApi().refreshUploadStatus(context);//刷新待上传状态
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
