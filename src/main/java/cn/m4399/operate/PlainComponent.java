/*
 * Final, empty subclass of ErrorCodes; it inherits its members unchanged.
 */
package cn.m4399.operate;

public final class PlainComponent extends ErrorCodes {
}
