/*
 * Subclass that adds only a distinct type to ConvFlowHolder; its only constructor passes the
 * FlowHolder straight up.
 */
package com.adventnet.netflow.flow.util;

/**
 * A conversation of an access point's top list, told apart as ConvFlowHolder tells them; a null
 * FlowHolder makes a placeholder.
 */
public class WLCConvFlowHolder extends ConvFlowHolder {

    public WLCConvFlowHolder(FlowHolder flH) {
        super(flH);
    }
}
