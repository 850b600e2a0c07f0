package com.meta.game.tools.util;

import android.support.v4.content.FileProvider;

/**
 * FileProvider 子类
 */
public class MgtFileProvider extends FileProvider {
}
