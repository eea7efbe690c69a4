/*
 * Service module that records plays of list items. The constructor prepares a
 * UsageStatisticsCursor over the item keys, doStart wraps it in a DBusage database named by the
 * UsageStatisticsConfig session data, and doStop closes that database. trackPlayed checks its
 * input, computes an icon URL sized by the browse service's item dimensions, and asks the database
 * to record the play.
 */
package com.pv.twonkysdk.persistence.impl;

import com.pv.db.DBusage;
import com.pv.db.UsageStatisticsCursor;
import com.pv.nmcwrapper.NmcManager;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.list.impl.ListItemConverter;
import com.pv.twonkysdk.persistence.UsageStatistics;
import com.pv.twonkysdk.startup.Startup;
import com.pv.utils.Logger;

public class UsageStatisticsModule extends ServiceBase implements UsageStatistics {

    private UsageStatisticsCursor statsDatabase;
    private DBusage usageDb;

    @ServiceField
    public Browse browse;

    @ServiceField
    public Startup startup;

    public UsageStatisticsModule(ServiceProvider provider) {
        super( provider );
        try
        {
            // Built in the constructor so it exists before doStart hands it to DBusage. If
            // construction throws, the stack trace is printed and statsDatabase stays null.
            statsDatabase = new UsageStatisticsCursor( NmcManager.ITEM_KEYS );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doStart()
    {
        try
        {
            UsageStatisticsConfig usageConfig = null;
            if( getServiceInfo() != null )
                usageConfig = (UsageStatisticsConfig)getServiceInfo().sessionData;

            if( usageConfig == null )
                throw new NullPointerException("UsageStatistics startup data can not be null!");

            usageDb = new DBusage(getContext(), usageConfig.getDbName(), usageConfig.getTimeout(), statsDatabase);
            notifyStarted();
        }
        catch (Throwable t)
        {
            reportError( t );
        }
    }

    @Override
    protected void doStop() {
        if( usageDb != null )
        {
            usageDb.close();
        }
        notifyStopped();
    }

    @Override
    public long trackPlayed(ListItem item)
    {
    	// Result codes: -1 for a null item or a null parent bookmark, 0 when the database was not
    	// created, otherwise whatever recordUsage returns.
    	long result = 0;
    	
        if( item == null ) 
        {
        	Logger.error("UsageStatisticsModule","trackPlayed ListItem is null");
        	result = -1;
        }
        else
        {
            Enums.Bookmark dtc = item.getParentBookmark();
            if( dtc == null )
            {
                Logger.error("UsageStatisticsModule","Device connected to can not be null!");
                result = -1;
            }
            else
            {
                int w = browse.getItemWidth();
                int h = browse.getItemHeight();
                // Builds the item's metadata entry and asks it for the ICON bitmap URL at w by h;
                // this step runs even when usageDb is null.
                String icon = ListItemConverter.toMetadataEntry(item, false ).getBitmapUrl( Enums.Metadata.ICON.toString(), w, h );
                if( usageDb != null )
                {
                	usageDb.open();
                    // The record is keyed by the item's hash code string. It also stores the
                    // object type, the item's bookmark, the icon URL and the parent bookmark as
                    // the connected device.
                    result = usageDb.recordUsage( item.getHashCode().toString(),
                            item.getObjectType().toString(),
                            item.getBookmark().toString(),
                            icon,
                            dtc.toString() );
                }
            }
        }
        
        return result;
    }

}
