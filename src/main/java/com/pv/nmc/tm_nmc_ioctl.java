package com.pv.nmc;

/**
 * \ingroup apiillmcindexes
 * @defgroup tm_nmc_ioctl -  NMC API commands and properties 
 *
 *
 */

public class tm_nmc_ioctl {



/*! @defgroup apiillmcactions API Defines Group action commands
 * \ingroup apiillmcindexes
 */   
/**
 * Create and start NMC according to current mode
 * To return the current state or state after a change, use GetNMCState
 */
static final public String START="StartNMC"; 
/**
 * Stop NMC. 
 */
static final public String STOP="StopNMC";
/**
 * Rescan network devices after a change in the devices
 */
static final public String RESCAN="NMCRescan";
/**
 * Set the working directory for NMC */
static final public String SET_DATA_DIR="SetNMCDataDirectory";
/**
 * Set NMC mode */

static final public String SET_MODE_MOBILE="SetNMCMode Mobile";
/**
 * This has the same string as SET_MODE_MOBILE, so whatever parses the command sees both as one
 * mode.
 */
static final public String SET_MODE_MOBILE_DIRECT="SetNMCMode Mobile";
/**
 * The mode word follows the command name after a single space in the same string.
 */
static final public String SET_MODE_STATIONARY="SetNMCMode Stationary";
static final public String SET_MODE_STANDALONE="SetNMCMode Standalone";

/**
 * Retrieve available devices' UDNs matching uri scheme criteria.
 */
static final public String DISCOVER_DEVICE="DiscoverDevice";
/**
 * Put server and application host machine to sleep mode  
 */
static final public String FREEZE="FreezeClient";
/**
 * Wake up server and application host machine
 */
static final public String WAKEUP="WakeupClient";


/*! @ingroup apiillmcactions
 * @defgroup apiillmcproperties NMC API Output definitions
 */
/**
 * Get the current state.
 */
static final public String	GET_STATE="GetNMCState";
/**
 * Get the current run state of the NMC.
 */
static final public String GET_RUNSTATE="GetNMCRunState";
/**
 * Get the NMC version.
 */
static final public String GET_VERSION="GetNMCVersion";

/**
 * 
 * Get/Set current communication timeout value.
 */
static final public String GET_COMMUNICATION_TIMEOUT="GetNMCCommunicationTimeout";
/**
 * Pairs with GET_COMMUNICATION_TIMEOUT. Both name the same timeout, one to read it and one to
 * change it.
 */
static final public String SET_COMMUNICATION_TIMEOUT="SetNMCCommunicationTimeout";
/**
 * Get list of configured HTTP proxies
 */
static final public String GET_PROXY="GetNMCProxy";
/**
 * Retrieve client IP's  
 */
static final public String GET_CLIENTS="GetNMCClients";

/**
 * Retrieve a web page for the stationary platform
 */
static final public String	GET_STATIONARY_URL="GetNMCStationaryURL";

/**
 * Reads the MAC address of the local interface.
 */
static final public String	GET_LOCAL_MAC_ADDRESS="GetLocalMacAddress";
/**
 * Reads the MAC address of the router, as opposed to the local interface.
 */
static final public String	GET_ROUTER_MAC_ADDRESS="GetRouterMacAddress";
/**
 * Pairs with SET_DEVICE_STABLE_CONTEXT below.
 */
static final public String	GET_DEVICE_STABLE_CONTEXT="GetDeviceStableContext";
static final public String	SET_DEVICE_STABLE_CONTEXT="SetDeviceStableContext";

/**
 *
 * Probe registered stations according to status filter
 */
static final public String	GET_STATIONARY_LIST="GetStationaryList"; 

/**
 * Unlike GET_STATIONARY_LIST, this only asks whether a stationary entry exists.
 */
static final public String	GET_STATIONARY_EXISTS="GetNMCStationaryExists";

/**
 * Set the platform/device ID for identifying as a stationary client.
 */ 

static final public String SET_STATIONARY_PLATFORM="SetStationaryPlatform";
/**
 * Reads back the value set by SET_STATIONARY_PLATFORM.
 */
static final public String GET_STATIONARY_PLATFORM="GetStationaryPlatform";

/**
 * Return proprietary (X_DLNA) mimetype that corresponds to extension
 */
static final public String	GET_EXTENSION_FOR_MIMETYPE="GetMIMEType";


/**
 * Manipulate log file and levels
 */
static final public String GET_LOG_FILENAME="GetLogFilename";
/**
 * Each log setting has a Get/Set pair that names the same property.
 */
static final public String SET_LOG_FILENAME="SetLogFilename";
static final public String GET_LOG_SOURCE="GetLogSource";
static final public String SET_LOG_SOURCE="SetLogSource";
static final public String GET_LOG_LEVEL="GetLogLevel";
static final public String SET_LOG_LEVEL="SetLogLevel";
	
/**
 * Get/Set request timeout for network requests
 */

static final public String GET_REQUEST_TIMEOUT="GetNMCRequestTimeout";
/**
 * Pairs with GET_REQUEST_TIMEOUT. This is separate from the communication timeout commands above.
 */
static final public String SET_REQUEST_TIMEOUT="SetNMCRequestTimeout";

/**
 * Set user agent string for outgoing HTTP requests
 */
static final public String	SET_USER_AGENT="SetNMCUserAgent";

/**
 * Has no paired Set command.
 */
static final public String	CHECK_NETWORK_INTERFACES="CheckNetworkInterfaces";
/*! \ingroup apiillmcioctl
     \brief GET_INI_PROPERTY get*/
static final public String	GET_INI_PROPERTY="GetIniProperty";
/**
 * Pairs with GET_INI_PROPERTY above.
 */
static final public String	SET_INI_PROPERTY="SetIniProperty";


};
