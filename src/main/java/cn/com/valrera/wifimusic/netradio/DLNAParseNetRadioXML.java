/*
 * Parses a network radio list in XML from the given stream using a pull parser, meant to run on
 * its own thread. For each RadioInfo element it reads the type, the radio count and the region,
 * then reads that many following start tags as radios. It adds the resulting type object to one of
 * two lists on the shared DLNAConstant.app object, chosen by region. Any exception is printed and
 * ends the whole parse.
 */
package cn.com.valrera.wifimusic.netradio;

import android.util.Log;

import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.util.DLNANetRadio;
import cn.com.valrera.wifimusic.util.DLNANetRadioType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DLNAParseNetRadioXML implements Runnable {

	private InputStream inputStream;
	
	public DLNAParseNetRadioXML(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}
	
	@Override
	public void run() {
		
		try
		{
			// 创建xmlPULL解析器工厂
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(inputStream, "utf-8");
			int event = xmlPullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) 
			{
				if(event == XmlPullParser.START_TAG && xmlPullParser.getName().equals("RadioInfo"))
				{
					DLNANetRadioType radioType = new DLNANetRadioType();
					
					radioType.setType(xmlPullParser.getAttributeValue(0));
					Log.i("WiFiMusic", "---------------电台类型:" + radioType.getType());
					
					// Attributes are read by position, so the XML must list type, count and region
					// in that order; a non-numeric count throws and stops parsing.
					int radioNum = Integer.parseInt(xmlPullParser.getAttributeValue(1));
					Log.i("WiFiMusic", "---------------电台数目:" + radioNum);
					
					String radioRegion = xmlPullParser.getAttributeValue(2);
					
					List<DLNANetRadio> netRadioList = new ArrayList<DLNANetRadio>();
					
					for(int i=0;i<radioNum;i++)
					{
						// Each loop pass consumes exactly one start tag, whatever its name, and
						// only tags named Radio are stored.
						do
						{
							event = xmlPullParser.next();
						}while(event!=XmlPullParser.START_TAG);
                        
						if(event == XmlPullParser.START_TAG && xmlPullParser.getName().equals("Radio"))
						{
							DLNANetRadio radio = new DLNANetRadio();
							radio.setName(xmlPullParser.getAttributeValue(0));
							radio.setUrl(xmlPullParser.getAttributeValue(1));
							
							netRadioList.add(radio);
							// The same list instance is set on every pass, so radios added later
							// still appear in it.
							radioType.setRadioList(netRadioList);
						}
					}
					
					// Only an exact match on this region string goes to the China list; any other
					// region goes to the general list.
					if(radioRegion.equals("中国/China"))
					{
						DLNAConstant.app.radioTypeArray_china.add(radioType);	
					}else
					{
						DLNAConstant.app.radioTypeArray.add(radioType);
					}
					
				}
				event = xmlPullParser.next();
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
}
