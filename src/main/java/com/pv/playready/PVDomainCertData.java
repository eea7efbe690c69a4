/*
 * Empty class with no fields or methods.
 */
package com.pv.playready;

public class PVDomainCertData {
    
}
