/*
 * Saves and loads a communication parameter object of type T as XML, using reflection on its
 * public methods whose names start with XCP_get and XCP_set. Saving writes a params element, a
 * child named by the communication name that carries the object's class name, and a phone element
 * holding device Build attributes plus one child element per supported primitive getter, tagged
 * with its type. Loading from a file path or a classpath resource walks the XML with a pull parser
 * and instantiates the class named on the communication element. When a phone element's model and
 * manufacturer match this device, each child's text is fed to the matching setter. Failures are
 * logged and reported as false or null rather than thrown.
 */
package com.landicorp.liu.comm.api;

import android.os.Build;
import android.util.Xml;

import com.landicorp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CommParamLoader<T>
{
	private String mManufacturer		= Build.MANUFACTURER;		//厂商
	private String mModel				= Build.MODEL;				//模组
	/**
	 * Used as the element name both written by buildXMLStream and searched for by parseXMLStream,
	 * so saving and loading must use the same name.
	 */
	private String mCommName			= null;						//通信参数注册的名字，来自于外部
	private String mBrand				= Build.BRAND;				//品牌
	private String mSDK					= Build.VERSION.SDK;		//SDK版本	
	private String mBootloader			= Build.BOOTLOADER; 		//BootLoader版本 
	private String mDevice				= Build.DEVICE; 			//设备参数 
	private String mHardware			= Build.HARDWARE; 			//硬件名 
	private String mProduct				= Build.PRODUCT;	 		//整个产品的名称
	private String mID					= Build.ID;					//设备版本号 
	
	private static final String LOG_FILENAME				= "I-CommParamLoader.txt";
	
	/**
	 * The text after a prefix becomes the XML element name: a getter XCP_getVolume is saved as
	 * element Volume, and loading that element calls XCP_setVolume.
	 */
	protected static final String PREFIX_METHOD_SET_STRING				= "XCP_set";
	protected static final String PREFIX_METHOD_GET_STRING				= "XCP_get";
	
//xml
	protected static final String TAG_PARAMS_STRING						= "params";				
	protected static final String TAG_AUDIO_STRING						= "audio";			
	protected static final String TAG_PHONE_STRING						= "phone";			
		
	protected static final String ATTR_MANUFACTURER_STRING				= "manufacturer";		
	protected static final String ATTR_BRAND_STRING						= "brand";			
	protected static final String ATTR_MODEL_STRING						= "model";	
	protected static final String ATTR_TYPE_STRING						= "type";
	protected static final String ATTR_CLASS_STRING						= "class";
	protected static final String ATTR_PRODUCT_STRING					= "product";
	protected static final String ATTR_ID_STRING						= "id";
	protected static final String ATTR_BOOTLOADER_STRING				= "bootloader";
	protected static final String ATTR_DEVICE_STRING					= "device";
	protected static final String ATTR_HARDWARE_STRING					= "hardware";
	protected static final String ATTR_SDK_STRING						= "sdk";

	protected static final String VAL_UNKNOWN_STRING					= "unknown";
	
	/**
	 * 与之相对应，字系统也需要构建这几个类型的方法
	 */
	private static final String TYPE_INT							= "int";
	/**
	 * Values of the type attribute written by saveParams and matched by setParams; return types
	 * other than these three are neither saved nor restored.
	 */
	private static final String TYPE_SHORT							= "short";
	private static final String TYPE_FLOAT							= "float";
	
	/**
	 * 构造函数
	 * @param commName  这个一般是通信类的名称
	 */
	public CommParamLoader(String commName)
	{
		mCommName = commName;
		// mCommName is assigned before the check, but a null name still aborts construction with
		// the exception.
		if(commName == null)
			throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = "+commName);
	}
	
	/**
	 * 成员方法，，用于调整参数调整完成后，保存到文件系统
	 * @param path	绝对路径
	 * @param param	参数
	 * @return		结果
	 */
	public boolean SaveToFileSystem(String path,T param)
	{
		//判断路径是否合法
		if(path != null)
		{
			// FileOutputStream creates or truncates the file; if it cannot be opened the exception
			// is printed and the method falls through to return false.
			File outFile = new File(path);
			OutputStream outStream = null;
			try
			{
				outStream = new FileOutputStream(outFile);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			if(outStream != null)
			{
				// Only manufacturer and model are passed explicitly; the other device attributes
				// come from the Build fields read when this loader was constructed. If this
				// returns false, the file has already been truncated and may hold partial XML.
				boolean ret = buildXMLStream(outStream,param,mManufacturer,mModel);
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return ret;
			}
		}
		return false;
	}
	
	/**
	 * 成员方法，，从文件系统读取参数信息
	 * @param path	绝对路径
	 * @return		参数
	 */
	public T LoadFromFileSystem(String path)
	{
		// A null path or a file that cannot be opened both yield null.
		if(path != null)
		{
			File inFile = new File(path);
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(inFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(inStream != null)
			{
				// A null result means the class named in the XML could not be instantiated, or no
				// communication element was found. If that element exists but no phone element
				// matches, the new object comes back with its constructor defaults.
				T ret = parseXMLStream(inStream,mManufacturer,mModel);
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * 成员方法，从Resourc中读取文件
	 * @param path		相对路径
	 * @return			参数
	 */
	public T LoadFromResource(String path)
	{
		if(path != null)
		{
			// The path is looked up through the class loader, so it is relative to the classpath
			// root, not to this class's package.
			InputStream inStream = CommParamLoader.class.getClassLoader().getResourceAsStream(path);
			if(inStream != null)
			{
				T ret = parseXMLStream(inStream,mManufacturer,mModel);
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return ret;
			}
		}
		return null;
	}
	
	/**
	 * 成员方法，，将参数信息生成XML
	 * @param outStream
	 * @param commParam
	 * @param manufacturer
	 * @param model
	 * @return
	 */
	protected boolean buildXMLStream(OutputStream outStream, T commParam,String manufacturer,String model)
	{
		// Produces params, then the commName element with a class attribute, then phone with
		// device attributes and one typed child per getter, for example int Volume 5 saved as a
		// Volume element with type int and text 5.
		XmlSerializer serializer  = Xml.newSerializer();
		try {
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			
			//<params >
			serializer.startTag(null, TAG_PARAMS_STRING);
			
			//<mCommName >
			serializer.startTag(null, mCommName);
			//class
			serializer.attribute(null, ATTR_CLASS_STRING, commParam.getClass().getName());
			//<phone>
			serializer.startTag(null, TAG_PHONE_STRING);
			// Only the model and manufacturer attributes are compared by parseXMLStream; the rest
			// are written but never read back.
			serializer.attribute(null, ATTR_MANUFACTURER_STRING, manufacturer);
			serializer.attribute(null, ATTR_MODEL_STRING, model);
			
			serializer.attribute(null, ATTR_BRAND_STRING, mBrand);
			serializer.attribute(null, ATTR_BOOTLOADER_STRING, mBootloader);
			serializer.attribute(null, ATTR_DEVICE_STRING, mDevice);
			serializer.attribute(null, ATTR_HARDWARE_STRING, mHardware);
			serializer.attribute(null, ATTR_ID_STRING, mID);
			serializer.attribute(null, ATTR_PRODUCT_STRING, mProduct);
			serializer.attribute(null, ATTR_SDK_STRING, mSDK);
			// On failure the method returns without closing the open tags; the caller still closes
			// the stream.
			if(!saveParams(serializer, commParam))
				return false;
			serializer.endTag(null, TAG_PHONE_STRING);
			//</phone>
			serializer.endTag(null, mCommName);
			//</mCommName>
			serializer.endTag(null, TAG_PARAMS_STRING);
			//</params>
			serializer.endDocument();
			// Pushes any buffered output to outStream before the caller closes it.
			serializer.flush();
			return true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"buildXMLStream : IllegalArgumentException "+e.getMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"buildXMLStream : IllegalStateException "+e.getMessage());
		}	catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"buildXMLStream : IOException "+e.getMessage());
		} 
		return false;
	}

	/**
	 * 成员方法，从XML文件流中解析参数信息
	 * @param inStream
	 * @return
	 */
	protected T parseXMLStream(InputStream inStream,String manufacturer,String model)
	{
		// Stays null until the communication element is seen and its class is instantiated.
		T commParam = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try
		{
			xmlParser.setInput(inStream, "utf-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT)
			{
				switch(evtType)
				{
					case XmlPullParser.START_TAG:
					{
						String tag = xmlParser.getName();
						// The communication element is checked first; the break only leaves the
						// switch, so parsing continues into its children.
						if (tag.equals(mCommName))
						{
							String className = xmlParser.getAttributeValue(null, ATTR_CLASS_STRING);
							try {
								Class<?> clazz = Class.forName(className);
								commParam = createCommParam(clazz);
								break;
							} catch (Exception e) {
								e.printStackTrace();
								Logger.shareInstance().writeLog(LOG_FILENAME,"parseXMLStream : Class.forName("+className+") Exception = "+e.getMessage());
								// An unknown class name or a failed construction ends parsing and
								// returns null.
								return commParam;
							} 
							
						}
						// A phone element met before any communication element passes a null
						// object to loadParams, which returns at once, so null is returned.
						if(tag.equals(TAG_PHONE_STRING))
						{
							
							String manufacturerName = xmlParser.getAttributeValue(null, ATTR_MANUFACTURER_STRING);
							String modelName = xmlParser.getAttributeValue(null, ATTR_MODEL_STRING);
							boolean bPass = false;
							// The model must match case-insensitively. Manufacturer is compared
							// only when both values are present; a missing manufacturer attribute
							// accepts any maker. Example: device model X1, phone with model x1 and
							// no manufacturer, so it passes.
							if(model.equalsIgnoreCase(modelName))
							{
								if(manufacturerName != null && manufacturer != null)
								{
									if(manufacturerName.equalsIgnoreCase(manufacturer))
									{
										bPass = true;
									}
								}
								else
									bPass = true;
							}

							if(bPass)
							{
								loadParams(xmlParser,commParam);
								// The first matching phone element wins; later ones are never
								// read. Children of non-matching phone elements are skipped
								// because their tag names match neither case.
								return commParam;
							}
						}
					}
					break;
			
					case XmlPullParser.END_TAG:
					{
						String tag = xmlParser.getName();
						// Reaching the end of the communication element without a matching phone
						// stops the search.
						if(tag.equals(mCommName))
						{
							return commParam;
						}
					}
					break;
					
					
					default: break;
				}
				evtType = xmlParser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"parseXMLStream XmlPullParserException : "+e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"parseXMLStream IOException : "+e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"parseXMLStream exception : "+e.getMessage());
		}
		return commParam;
	}
	
	/**
	 * 从对象类型中加载
	 * @param clazz
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private T createCommParam(Class<?> clazz) throws IllegalAccessException, InstantiationException
	{
		// Needs an accessible no-argument constructor; any failure propagates to parseXMLStream,
		// which logs it and returns null.
		return (T)clazz.newInstance();
	}
	
	/**
	 * 保存参数信息
	 * @param xs		XmlSerializer 对象
	 * @param commParam	通信参数信息
	 */
	private boolean saveParams(XmlSerializer xs, T commParam)
	{
		try
		{
			// getMethods lists public methods, inherited ones included, in no guaranteed order, so
			// child elements may be written in any order; loading does not depend on it.
			for(Method method : commParam.getClass().getMethods())
			{
				String methodName = method.getName();
				
				//方法必须是无参的get方法，返回值也必需为基础类型
				if(methodName.length() > PREFIX_METHOD_GET_STRING.length() && 
						method.getParameterTypes().length == 0 &&
						method.getReturnType().isPrimitive() &&
						methodName.substring(0, PREFIX_METHOD_GET_STRING.length()).equals(PREFIX_METHOD_GET_STRING))
				{
					//保存标签类型
					Class<?> clazz = method.getReturnType();
					//保存参数字段名称
					String paramerName = method.getName().substring(PREFIX_METHOD_GET_STRING.length());
					
					if(clazz == int.class)
					{
						xs.startTag(null, paramerName);
						xs.attribute(null, ATTR_TYPE_STRING, TYPE_INT);
						// Invoke boxes the primitive and string concatenation turns it into text
						// such as 0.5 for a float, which the matching parse method in setParams
						// reads back.
						xs.text(""+method.invoke(commParam));
						xs.endTag(null, paramerName);
					}
					else if(clazz == short.class)
					{
						xs.startTag(null, paramerName);
						xs.attribute(null, ATTR_TYPE_STRING, TYPE_SHORT);
						xs.text(""+method.invoke(commParam));
						xs.endTag(null, paramerName);
					}
					else if(clazz == float.class)
					{
						xs.startTag(null, paramerName);
						xs.attribute(null, ATTR_TYPE_STRING, TYPE_FLOAT);
						xs.text(""+method.invoke(commParam));
						xs.endTag(null, paramerName);
					}
					else
					{
						// Other primitive getters, such as boolean or long, are logged and skipped
						// while saving still succeeds.
						Logger.shareInstance().writeLog(LOG_FILENAME,"saveParams method return type unknow :"+clazz);
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"saveParams exception:"+e.getMessage());
		}
		// Any reflection or serializer failure makes saving report false.
		return false;
	}
	
	/**
	 * 加载参数信息
	 * @param xpp		XmlPullParser 参数
	 * @param commParam	通信参数
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void loadParams(XmlPullParser xpp, T commParam) throws XmlPullParserException, IOException
	{
		// Leaves the object untouched when there is nothing to fill.
		if (commParam == null || xpp == null)
			return;
		
		int evtType = xpp.getEventType();
		// Works only when the parser sits on the phone start tag, as parseXMLStream arranges
		// before calling.
		if(evtType == XmlPullParser.START_TAG)
		{
			String name = xpp.getName();
			if(name!=null && name.equals(TAG_PHONE_STRING))
			{
				evtType = xpp.next();
				while (evtType != XmlPullParser.END_DOCUMENT)
				{
					switch(evtType)
					{
						case XmlPullParser.START_TAG:
						{
							String name1 = xpp.getName();
							String type = xpp.getAttributeValue(null, ATTR_TYPE_STRING);
							// nextText reads the child's text and leaves the parser on that
							// child's end tag, so the following next moves past it. A child that
							// contains nested elements makes nextText throw.
							String value = xpp.nextText();
							setParams(commParam,type,name1,value);
						}
						break;
				
						case XmlPullParser.END_TAG:
						{
							String name1 = xpp.getName();
							// The phone end tag ends loading; other end tags are passed over.
							if(name1.equals(TAG_PHONE_STRING))
							{
								return;
							}
						}
					}
					evtType = xpp.next();
				}
			}
		}
	}
	
	/**
	 * 将参数值设置到对象中
	 * @param obj
	 * @param type
	 * @param paramerName
	 * @param value
	 */
	private void setParams(Object obj,String type, String paramerName, String value)
	{
		try
		{
			Method method = null;
			Object paramer = null;
			
			// A missing or unrecognised type attribute skips the parameter silently.
			if(TYPE_INT.equals(type))
			{
				// A value that does not parse, or a class lacking a public setter with this exact
				// primitive parameter, throws. It is logged and only this parameter is skipped.
				paramer		= Integer.parseInt(value);
				String methodName = PREFIX_METHOD_SET_STRING+paramerName;
				method = obj.getClass().getMethod(methodName, int.class);
				method.invoke(obj, paramer);
			}
			else if(TYPE_SHORT.equals(type))
			{
				paramer		= Short.parseShort(value);
				String methodName = PREFIX_METHOD_SET_STRING+paramerName;
				method = obj.getClass().getMethod(methodName, short.class);
				method.invoke(obj, paramer);
			}
			else if(TYPE_FLOAT.equals(type))
			{
				paramer = Float.parseFloat(value);
				String methodName = PREFIX_METHOD_SET_STRING+paramerName;
				method = obj.getClass().getMethod(methodName, float.class);
				method.invoke(obj, paramer);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME,"setParams exception:"+e.getMessage());
		}
		
	}
}
