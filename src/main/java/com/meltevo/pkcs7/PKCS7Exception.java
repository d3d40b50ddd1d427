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
     * @param message 一般提示信息
     */
    public PKCS7Exception(String message) {
		super(message);
	}

    /**
     * 构造函数
     * @param cause 原始异常类
     */
    public PKCS7Exception(Throwable cause) {
		super(cause);
	}

    /**
     * 构造函数
     * @param message 一般提示信息
     * @param cause 原始异常类
     */
    public PKCS7Exception(String message, Throwable cause) {
		super(message, cause);
	}

}
