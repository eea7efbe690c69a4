/*
 * Service module that builds a ThumbnailDatabase from the ImageCacheConfig session data on start
 * and releases it on stop. Each bitmap operation opens that database and forwards to it. Each
 * accessor falls back to false, null or zero when the database was never created, for example
 * because startup failed.
 */
package com.pv.twonkysdk.persistence.impl;

import android.graphics.Bitmap;

import com.pv.db.ThumbnailDatabase;
import com.pv.service.ServiceField;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.persistence.ImageCache;
import com.pv.twonkysdk.startup.Startup;

public class ImageCacheModule extends ServiceBase implements ImageCache {
    private ThumbnailDatabase cache;

    @ServiceField
    public Startup startup;

    public ImageCacheModule(ServiceProvider provider) throws Throwable {
        super(provider);
    }

    @Override
    protected void doStart()
    {
        try
        {
            ImageCacheConfig imgConfig = null;
            if( getServiceInfo() != null )
                imgConfig = (ImageCacheConfig)getServiceInfo().sessionData;

            // Null service info or null session data both lead here; the catch reports the error
            // and the database stays null.
            if( imgConfig == null )
                throw new NullPointerException("ImageCache startup data can not be null!");

            // Values arrive either as defaults or as settings the config constructor accepted, for
            // example a maxItems between 2 and 100.
            cache = new ThumbnailDatabase( getContext(),
                    imgConfig.getDbName(),
                    imgConfig.getMaxItems(),
                    imgConfig.getMaxWidth(),
                    imgConfig.getMaxHeight(),
                    imgConfig.getQuality() );
            notifyStarted();
        }
        catch (Throwable t)
        {
            reportError( t );
        }
    }

    @Override
    protected void doStop() {
        // Guards the case where doStart failed before creating the database; notifyStopped is
        // still sent.
        if( cache != null )
            cache.release();
        notifyStopped();
    }

    @Override
    public boolean putBitmap(String hash, Enums.ImageType imageFormat, Bitmap bitmap){
    	boolean result = false;
    	
    	if( cache != null )
        {
            // The database is opened on every call before use, since this module has no separate
            // open step.
            cache.open();
            // The enum is turned back into its string form for the database; a null imageFormat
            // throws a NullPointerException here.
            result = cache.saveBitmap( hash, imageFormat.toString(), bitmap );
        }
    	
        return result;
    }

    @Override
    public Bitmap getBitmap(String hash) throws Throwable
    {
    	Bitmap result = null;
    	
    	if( cache != null ) 
        {
            cache.open();
            result = cache.loadBitmap( hash );
        }
    	
        return result;
    }

    @Override
    public boolean removeBitmap(String hash) throws Throwable
    {
    	boolean result = false;
    	
    	if( cache != null ) 
        {
            cache.open();
            result = cache.hasBitmap( hash );
        }
        
        return result;
    }

    @Override
    public int getSize()
    {
    	int result = 0;
        if( cache != null )
        	result = cache.getMaxWidth();
        return result;
    }

    @Override
    public int getCapacity()
    {
    	int result = 0;
        if( cache != null )
        	result = cache.getMaxHeight();
        return result;    
    }
}
