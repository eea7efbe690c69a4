package com.pv.nmc;

/* ------------------------------------------------------------
 * NMC Metadata keys
 * ------------------------------------------------------------
 */

// OBJECT properties
public class tm_nmc_mdkey {
	/**
	 *  Uniquely identifies the object within the device
	*/
	public static final String OBJECTID			=	"Object@id";

	/**
	 *  Identifies the object's parent object	
	*/
	public static final String PARENTID			=	"Object@parentID";

	/**
	 *  ObjectClass	
	*/
	public static final String OBJECTCLASS	=	"ObjectClass";

	/**
	 *  Title of object	
	*/
	public static final String TITLE					=	"Title";

	/**
	 *  Object type	
	*/
	public static final String OBJECTTYPE		 	=	"ObjectType";

	/**
	 *  Name of the owner/creator	
	*/
	public static final String CREATOR				=	"Creator";

	/**
	 *  User rating for object	
	*/
	public static final String USERRATING			=	"UserRating";

	/**
	 *  Date creation	
	*/
	public static final String DATE						=	"Date";

  /**
	 *  Number of direct children of this node. 
	*/
	public static final String CHILDCOUNT			=	"Object@childCount";

	/**
	 *  Shows if the object is searchable  	
	*/
	public static final String ISSEARCHABLE	=		"Object@searchable";
	
	/**
	 *  Media type  	
	*/
	public static final String MEDIATYPE = "MediaType";
	/**
	 *  Bookmark position
	*/
	public static final String PERSISTENT_BOOKMARK = "PersistentBookmark";

	/**
	 *  Bookmark on the origin server
	*/
	public final static String ORIGIN_SERVER_BOOKMARK = "OriginServerBookmark";


	// Album properties
	/**
	 * Name of the album
	 */
	public final static String ALBUM = "Album";

	/**
	 * Number of albums for the object  
	 */
	public final static String ALBUM_COUNT = "Album.Count";  

	// Artist properties
	/**
 	* Name of the artist
 	*/
	public final static String ARTIST = "Artist";

	/**
	 * Number of artists for the object  
	 */
	public final static String ARTIST_COUNT = "Artist.Count";  

	// Genre properties
	/**
 	* Name of the genre
 	*/
	public final static String GENRE = "Genre";

	/**
	 * Number of genres for the object  
	 */
	public final static String GENRE_COUNT = "Genre.Count";  

	// Resource properties
	/**
	 * Resource uri
	 */
	public final static String RESOURCE_URI		 = "Resource@URI";
		
	/**
	 * Resource duration
	 */
	public final static String RESOURCE_DURATION	 = "Resource@Duration";
	
	/**
	 * Resource resolution
	 */
	public final static String RESOURCE_RESOLUTION = "Resource@Resolution";
	
	/**
	 * Protocol info: mimetype, profile settings
	 */
	public final static String RESOURCE_PROTOCOLINFO = "Resource@ProtocolInfo";

	/**
	 * The "Resource@" prefix marks keys that belong to a single resource of the object. "Object@"
	 * keys belong to the object itself.
	 */
	public final static String RESOURCE_MEDIATYPE = "Resource@MediaType";

	/**
	 * This key and RESOURCE_CANBYTESEEK report seek support for the resource, one by time and one
	 * by byte.
	 */
	public final static String RESOURCE_CANTIMESEEK = "Resource@CanTimeSeek";

	public final static String RESOURCE_CANBYTESEEK = "Resource@CanByteSeek";

	/**
	 * This key and RESOURCE_DTCP_CANMOVE are separate keys, one for copy and one for move.
	 */
	public final static String RESOURCE_DTCP_CANCOPY = "Resource@DtcpCanCopy";

	public final static String RESOURCE_DTCP_CANMOVE = "Resource@DtcpCanMove";

	/**
	 * mimetype string of the resource
	 */
	public final static String RESOURCE_MIMETYPE = "Resource@MIMEType";

	/**
	 * resource size
	 */
	public final static String RESOURCE_SIZE = "Resource@Size";

	/**
	 * The ".Count" suffix gives the number of entries, as with Album.Count and Artist.Count. It is
	 * not a per-resource attribute, so it does not use "@".
	 */
	public final static String RESOURCE_COUNT  = "Resource.Count";

	/**
	 * flags if resource is or is not transcoded on server
	 */
	public final static String RESOURCE_ISTRANSCODED = "Resource@IsTranscoded";

	/**
	 * Track number
	 */
	public final static String TRACK_NUMBER = "TrackNumber";

	/**
	 * Number of album art uris of the object
	 */
	public static final String ALBUMARTURI_COUNT = "AlbumArtURI.Count";

	/**
	 * Album art uri
	 */
	public final static String ALBUMARTURI = "AlbumArtURI";

	/**
	 * Has no "Resource@" prefix, so it is read as an object-level key.
	 */
	public final static String TRACK_URI = "TrackURI";

	/**
 	 * Request tag indicating that only the stated supported properties should be returned 
	 */
	public static final String SUPPORTED = "Supported";
}
