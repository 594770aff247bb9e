/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package com.meldator.interfaces.pojo;

public class DownloadInfo {

}
