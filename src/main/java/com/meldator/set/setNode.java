package com.meldator.set;

/**
 * 节点设置；配置窗口只创建它
 */
public class setNode {
}
