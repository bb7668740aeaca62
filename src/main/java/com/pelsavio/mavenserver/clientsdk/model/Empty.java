package com.pelsavio.mavenserver.clientsdk.model;

/**
 * empty json object that ignores all attributes
 */
public class Empty {

}
