/*
 * Looks for at least one non-directory entry and records result 1 on the first one found. It first
 * scans the loaded items of the given cache, then, for an NmcCache with a bookmark, browses that
 * bookmark on a new server context and checks each child. Cancellation ends either loop early. Any
 * exception is logged and not rethrown.
 */
package com.pv.nmcwrapper.check;

import com.pv.metadata.cache.MetadataCache;
import com.pv.nmcwrapper.browse.NmcCache;
import com.pv.nmcwrapper.context.NMCServerContext;
import com.pv.task.BackgroundTask;
import com.pv.utils.Logger;

public class ContentCheckTask extends BackgroundTask
{
	private MetadataCache cache;

	public ContentCheckTask(MetadataCache cache)
	{
		this.cache = cache;
	}


	@Override
	protected void runCheck()
	{
		try {
			if( cache != null )
				for(int i = 0, count = cache.getSize(); i < count && !isCancelled(); i++)
					if( cache.isLoaded(i) )
					{
						String type = cache.getItem(i).getString("nmc:isDirectory"),
								bookmark = cache.getItem(i).getString("nmc:bookmark");

						// An item counts only when it carries a bookmark and "nmc:isDirectory" is
						// exactly "false"; items that are not loaded are skipped.
						if( type != null && bookmark != null && type.equals("false") )
						{
							setResult(1);
							return;
						}
					}

			if( cache instanceof NmcCache )
			{
				String bookmark = ((NmcCache)cache).getBookmark();
				if( bookmark != null )
				{
					NMCServerContext context = new NMCServerContext();
					try {
					// The finally block closes the context on every path, including the early
					// return at the first non-directory child.
					context.goToBookmark(bookmark, false);

					for(int i = 0, count = context.getCount(); i < count && !isCancelled(); i++)
					{
						context.goToIndex(i);
						if( !context.isDirectory() )
						{
							setResult(1);
							return;
						}
					}

					} finally {
						context.close();
					}
				}
			}
		} catch(Exception ex) {
			Logger.error("BackgroundTask", "Checking error: " + ex);
		}
	}
}
