package com.torbenia.core.service;

/**
 * Remote service calls of the library; ServiceListner is the caller's listener that
 * RemoteExecutor hands on to its JsonHandler.
 */
public class RemoteService {

    /**
     * The caller's listener for a remote call; the caller's JsonHandler reports to it in
     * parse and postApply.
     */
    public interface ServiceListner {
    }
}
