package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * Shares the packages the SDK downloads with the system installer (authority
 * "&lt;package&gt;.operate", see App.install). A class of its own, as the launcher's FileProvider
 * already takes the plain class.
 */
public class ApkFileProvider extends FileProvider {
}
