/*
 * Downloads public Wi-Fi records newer than the stored table time and adds each one to the local
 * Wi-Fi store.
 */
package com.soldetra.soldetra.task;

import android.content.Context;

import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.wifi.PublicWifiApi;
import com.soldetra.soldetra.wifi.PublicWifiRecord;
import com.soldetra.soldetra.wifi.WifiBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiTableStore;

import java.util.List;

public class WifiUploadTask extends ScheduledTask {
    int period = 1800;

    public WifiUploadTask(Context context) {
        super(context);

    }


    @Override
    public boolean shouldRun(int times) {
        // Fires at times 100, 1900, 3700 and so on; with the scheduler starting at -10, the first
        // run is the 111th tick.
        return times % period == 100;
    }

    @Override
    public void execute() {
        PublicWifiApi publicWifiApi = new PublicWifiApi();
        final long cacheTime = WifiTableStore.getInstance().readTableTime(context);//读取之前的缓存时间
        publicWifiApi.downloadPublish(cacheTime, new PublicWifiApi.PublishListCallBack() {
            @Override
            public void onPublishList(List<PublicWifiRecord> list) {
                try {
                    // Example: with a stored time of 50 and records stamped 40 and 70, both
                    // records are added and 70 is saved. An empty list leaves newestTime 0, so
                    // nothing is saved and no broadcast is sent.
                    long newestTime = 0;
                    for (PublicWifiRecord record : list) {
                        long time = record.getTimestamp();
                        if(time>newestTime)
                        {
                            newestTime  = time;
                        }
                        U9LocalWifi wifi = new U9LocalWifi();
                        wifi.setSsid(record.getSsid());
                        wifi.setRemark(record.getRemark());
                        wifi.setPassword(record.getPassword());
                        wifi.setEncryptionType(record.getEncryptionType());
                        wifi.setAddress(record.getAddress());
                        wifi.setLatitude(record.getLatitude());
                        wifi.setLongitude(record.getLongitude());
                        // Records added before an exception stay stored, but the table time is not
                        // advanced, so a later download asks again from the old time.
                        WifiHelper.getInstance(context).getWifiStore().addWifi(wifi);
                    }
                    if(newestTime>cacheTime)//如果最新的缓存时间大于之前的缓存时间则刷新时间
                    {
                        WifiTableStore.getInstance().writeTableTime(context, newestTime);
                        WifiBroadcasts.sendUpdateMap(context);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
