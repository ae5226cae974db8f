// Stand-in for the maker's com.ralbefen.sw.tms.tm.ServerInfo (base of the server status sent to the TMS), written from its callers.
package com.ralbefen.sw.tms.tm;

public abstract class ServerInfo {
}
