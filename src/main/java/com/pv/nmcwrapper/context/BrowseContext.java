package com.pv.nmcwrapper.context;

import com.pv.nmcwrapper.NMCException;

/**
 * Wrapper to provide functionality for a browse context for NMC server.
 */
public class BrowseContext extends NMCServerContext {

    /**
     * Creates a new browse context.
     */
    public BrowseContext() throws NMCException {
        super();
    }

    @Override
    public void goToBookmark(String bookmark, boolean keepLevel) throws NMCException {
        super.goToBookmark(bookmark, keepLevel);
        // The move has already happened when this check runs, so a rejected level leaves the
        // context at the new position and throws with code 7.
        checkLevel();
    }

    @Override
    public void goToWellKnownBookmark(String k, String v) throws NMCException {
        super.goToWellKnownBookmark(k, v);
        checkLevel();
    }

    @Override
    public void goToDirectory() throws NMCException {
        super.goToDirectory();
        checkLevel();
    }

    @Override
    public void goToIndex(int id) throws NMCException {
        super.goToIndex(id);
        checkLevel();
    }

    @Override
    public void goToParent() throws NMCException {
        super.goToParent();
        checkLevel();
    }

    /**
     * Checks the browse level, which has to be positive.
     */
    private void checkLevel() throws NMCException {

        // Zero and the initial -1 both count as invalid here. So this check only passes once
        // navigation has stored a positive level.
        if (getLevel() <= 0) {
            throw new NMCException("Browse level was <= 0. This is not allowed for a browse context.", 7);
        }
    }
}
