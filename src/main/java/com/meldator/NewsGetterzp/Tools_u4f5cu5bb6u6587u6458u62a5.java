package com.meldator.NewsGetterzp;

import com.meldator.tools.Tools;

/**
 * 作家文摘报用的工具类，与Tools相同
 */
public class Tools_u4f5cu5bb6u6587u6458u62a5 extends Tools {
}
