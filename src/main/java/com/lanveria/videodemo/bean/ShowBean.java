package com.lanveria.videodemo.bean;

/**
 * 待显示的视频数据（VideoBuffer 的元素）。
 */
public class ShowBean {
}
