/*
 * Lists the mount points of removable volumes by reading the kernel's mount table line by line. A
 * line is kept when its mount point lies under /storage/ or /mnt/, avoids internal and app-private
 * locations, and has one of the listed file system types. Results keep table order with duplicates
 * removed. If reading fails, whatever was collected so far is returned, so the list may be empty
 * but never null.
 */
package com.pv.twonkyserver;

import com.pv.twonkybeam.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the storage volumes the server shares besides its fixed folders: the removable volumes
 * (SD cards, USB drives) mounted under /storage or /mnt, read from the mount table.
 */
public class TmsShareLocations
  {
    private static final String TAG = TmsShareLocations.class.getSimpleName ();
    private static final String MOUNTS = "/proc/mounts";
    /**
     * The type must equal one of these names exactly.
     */
    private static final String[] VOLUME_TYPES = { "vfat", "exfat", "sdcardfs", "fuse", "fuseblk", "ntfs" };

    public static Iterable<String> getShareLocations ()
      {
        ArrayList<String> locations = new ArrayList<String> ();
        BufferedReader reader = null;
        try
          {
            reader = new BufferedReader (new FileReader (MOUNTS));
            String line;
            while ((line = reader.readLine ()) != null)
              {
                // device, mount point, file system type, options
                String[] fields = line.split (" ");
                // Lines with fewer than three fields are skipped. A volume mounted at the same
                // point more than once appears only once.
                if (fields.length > 2 && isVolume (fields[1], fields[2]) && !locations.contains (fields[1]))
                    locations.add (fields[1]);
              }
          }
        catch (IOException e)
          {
            // The locations found before the failure are still returned.
            Logger.warn (TAG, "getShareLocations: cannot read " + MOUNTS + ": " + e);
          }
        finally
          {
            if (reader != null)
                try { reader.close (); } catch (IOException e) { }
          }
        return locations;
      }

    private static boolean isVolume (String mountPoint, String type)
      {
        // For example, "/storage/1234-ABCD" passes this prefix test, while "/data/media" fails it.
        if (!(mountPoint.startsWith ("/storage/") || mountPoint.startsWith ("/mnt/")))
            return false;
        // These are substring tests anywhere in the path. "/storage/emulated/0" is dropped here,
        // and so is any path that merely contains one of the words.
        if (mountPoint.contains ("emulated") || mountPoint.contains ("/self") || mountPoint.contains ("asec")
            || mountPoint.contains ("obb") || mountPoint.contains ("secure"))
            return false;
        for (String t : VOLUME_TYPES)
            if (t.equals (type))
                return true;
        return false;
      }
  }
