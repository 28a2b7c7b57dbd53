/*
 * A serializable holder of a name, server, IP and port, whose toString prints them, e.g. Name:a
 * Server:b IP:c Port:80.
 */
package com.lanlevio.model;

import java.io.Serializable;

public class NetworkProtocol implements Serializable {
    private static final long serialVersionUID = 1L;
    private String    name;
    private String    server;
    private int       port;
    private String ip;
    @Override
	public String toString(){
		return String.format("Name:%s Server:%s IP:%s Port:%d", name, server,ip, port);
	}
}
