package com.meltevo.pkcs7;

public class PKCS7Exception extends Exception {

    /**
     * 构造函数
     */
    public PKCS7Exception() {
		super();
	}

    /**
     * 构造函数
     * @param arg0 一般提示信息
     */
    public PKCS7Exception(String arg0) {
		super(arg0);
	}

    /**
     * 构造函数
     * @param arg0 原始异常类
     */
    public PKCS7Exception(Throwable arg0) {
		super(arg0);
	}

    /**
     * 构造函数
     * @param arg0 一般提示信息
     * @param arg1 原始异常类
     */
    public PKCS7Exception(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
