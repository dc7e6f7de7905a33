/*
 * Routes framework exceptions to handlers chosen by a parsed configuration. init must run first:
 * it reads the stream into a map from exception name to ExceptionItem, builds handler objects by
 * reflection from the listed names, and appends ExceptionDefaultHandler. handleException then runs
 * each handler that matches the item and reports whether to rethrow.
 */
package com.cynonex.common.EvException;

import com.cynonex.EvFramework.util.EvLog;

import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

public class ExceptionManager {

	/**
	 * Handler names from the config are resolved relative to this package, so they must be simple
	 * class names in it.
	 */
	private static final String CURPACKAGE_NAME = ExceptionManager.class.getPackage().getName();

	/* 存储着配置文件中解析到的项目和配置 */
	Map<String, ExceptionItem> mExceptionsMap = null;

	/* 已经初始化好的handlers对象列表 */
	Vector<ExceptionHandlerAbstract> mHandlers = new Vector<ExceptionHandlerAbstract>();


	/**
	 * 初始化Handlers
	 * @param handlerVector
	 */
	private void InitHandlers(Vector<String> handlerVector){
		if( null == handlerVector || 0 == handlerVector.size()){
			EvLog.e("handlerVector is null or size is 0");
			return ;
		}
		int nSize = handlerVector.size();
		mHandlers.clear();
		for(int i=0; i< nSize; i++){
			String strhandlerName = handlerVector.get(i);
			ExceptionHandlerAbstract curHandler = null;

			if(strhandlerName != null ){
				try {
					// A name such as LogHandler loads com.cynonex.common.EvException.LogHandler;
					// newInstance needs an accessible no-argument constructor.
					Class<?> cHandler = Class.forName(CURPACKAGE_NAME+"."+strhandlerName);
					Object objHandler = cHandler.newInstance();
					curHandler = (ExceptionHandlerAbstract) objHandler;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}

				// A name that fails to load or instantiate leaves curHandler null and is only
				// printed, so the rest of the list still loads.
				if( null != curHandler){
					curHandler.setHandlerName(strhandlerName);
					mHandlers.add(curHandler);
				}

			}
		}
	}

	/**
	 * 初始化该实例，读取配置文件，对异常信息作初始化处理。
	 * @param configStream 异常处理机制配置文件的读取
	 */
	public void init(InputStream configStream){
		ExceptionConfig config = new ExceptionConfig();
		// readConfig fills this with the handler names to create.
		Vector<String> DefaultHandlers = new Vector<String>();
		mExceptionsMap = config.readConfig(configStream,DefaultHandlers);
		if( null == mExceptionsMap || 0 == mExceptionsMap.size()){
			EvLog.e("exceptions 初始化失败");
		}
		InitHandlers(DefaultHandlers);
		// Added after the configured handlers, so it runs last.
		mHandlers.add(new ExceptionDefaultHandler());
	}

	/**
	 * 处理具体的异常
	 * @param msg 异常提示信息内容
	 * @return 根据异常的处理机制来得到处理需不需要往上抛异常
	 */
	public boolean handleException(EvExceptionAbstract msg) {
		boolean mbThrowException ;
		ExceptionItem exception = null;
		if( null != mExceptionsMap){
			exception = mExceptionsMap.get(msg.mExceptionName);
		}
		if( null == exception){
			EvLog.e("没有找到异常："+msg.mExceptionName + " 对应的处理机制");
			/*如果为空异常，则构造一个ExceptionItem，执行处理机制，这意味着未知的异常捕获处理错误！*/
			exception = new ExceptionItem();
		}

		int nSize = mHandlers.size();

		// Handlers run in list order, and one exception may trigger several.
		for(int i=0; i< nSize; i++){
			ExceptionHandlerAbstract curHandler = mHandlers.get(i);
			//如果抓到的异常处理handler在该异常项目的处理handler集合中，则进行处理，否则，pass
			if(	curHandler.isCurException(exception.mHandlersName) ){
				curHandler.onExecute(msg);
			}
		}

		//如果 mExceptionsMap 为null或为空，则为异常的处理机制配置错误！统一抛出异常处理！
		if(null == mExceptionsMap || 0 == mExceptionsMap.size()){
			EvLog.e("异常处理机制初始化出错");
			mbThrowException = true;
		}else{
			mbThrowException = exception.mbThrowException;
		}
		return mbThrowException;
	}
}
