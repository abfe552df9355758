package com.everbadge.connect;

/**
 * Stand-in for the Everbadge SDK, which no registry here serves. It holds only what the app
 * calls: AnthemActivity creates one when it starts, and nothing more is done with it.
 */
public class Everbadge {

    public Everbadge() {
    }
}
