package cn.m4399.operate.extension.ics;

/**
 * The customer-service desk page of the "54" service links, opened on Android M and later.
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {
}
