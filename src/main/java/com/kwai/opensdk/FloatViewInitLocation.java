/*
 * Four corner positions, each carrying a fixed int code from 0 to 3, returned by getValue.
 */
package com.kwai.opensdk;

/**
 * 描述 快游戏悬浮窗默认位置信息
 */
public enum FloatViewInitLocation {
  LEFT_TOP(0),        /* 左上角*/
  LEFT_BOTTOM(1),     /* 左下角*/
  RIGHT_TOP(2),       /* 右上角*/
  RIGHT_BOTTOM(3);    /* 右下角*/

  int value;

  FloatViewInitLocation(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
