/*
 * Reads one rule-set element from a parsed XML document: its Name text, and a table from engine
 * mode to category id built from the Map children under Maps. All parsing happens in the
 * constructor, which logs problems instead of throwing, and the two getters then expose the
 * result.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.EngineMode;
import cn.com.solbevel.java.common.EngineModeMap;
import cn.com.solbevel.java.util.LoggerUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 规则集合信息,在xml单个RuleSet标签中出现一次
 */
public class RuleSetPart{

    public String getName() {
        return name;
    }

    public Map<EngineMode, String> getModeAndCategoryIdMap() {
        return modeAndCategoryIdMap;
    }

    private String name=null;
    /**
     * Stays null when the name is blank, because the constructor returns before creating it;
     * callers must check for null.
     */
    private Map<EngineMode,String> modeAndCategoryIdMap=null;

    public RuleSetPart(Element element){
    	Element nameEle=RuleReader.getChildElementByTagName(element,"Name");
        if (nameEle!=null){
            this.name=RuleReader.getTextContentFromElement(nameEle);
        }
        if(StringUtils.isBlank(name)){
            LoggerUtil.getLogger().error("存在名字为空的规则集合");
            return;
        }
        // An EnumMap keeps its entries in EngineMode declaration order and holds one id per mode.
        modeAndCategoryIdMap=new EnumMap<>(EngineMode.class);

        Element mapElement=RuleReader.getChildElementByTagName(element,"Maps");
        if (mapElement!=null){
            List<Element> MapEleList=RuleReader.getChildElementsByTagName(mapElement,"Map");
        	// A Map entry whose type attribute or text is blank, or whose type maps to no mode, is
        	// logged and skipped; a repeated mode overwrites the earlier id.
        	for (Element e:MapEleList){
        		String modeStr=e.getAttribute("type");
        		String id=e.getTextContent();
        		if (StringUtils.isBlank(modeStr)){
        			LoggerUtil.getLogger().error("规则集合"+name+":type属性为空");
        		}else if(StringUtils.isBlank(id)){
        			LoggerUtil.getLogger().error("规则集合"+name+":id为空");
        		}else {
        			EngineMode mode=EngineModeMap.valueOf(modeStr);
        			if(mode==null){
        				LoggerUtil.getLogger().error("规则集合"+name+":type属性错误");
        			}else{
        				this.modeAndCategoryIdMap.put(mode, id);
        			}
        		}
        	}
        }
        // An empty table is only logged, and the object is still built with its name set.
        if (modeAndCategoryIdMap.isEmpty()){
            LoggerUtil.getLogger().error("规则集合"+name+":对应的分类id为空");
        }
    }
}
