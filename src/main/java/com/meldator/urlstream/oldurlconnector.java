package com.meldator.urlstream;

/**
 * 旧版的urlconnector，下载方式相同
 */
public class oldurlconnector extends urlconnector {
}
