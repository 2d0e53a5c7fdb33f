/*
 * Scans each HTML or JSP source file of the project with the Jericho parser and records rule hits
 * through ASTNodeVulnerability. runScanner walks the project's html set, and scanFile parses one
 * file and makes one pass over all of its elements, running every enabled check on each element.
 * During that pass, taglib directives fill a per-file prefix-to-URI map that the Struts OGNL
 * checks read, so a prefix resolves only if its directive was visited first. After the pass, two
 * recursive walks from the top-level elements examine forms for credentials sent over plain http
 * and for GET forms carrying password-like field names.
 */
package cn.com.solbevel.java.content;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.InternalRule;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.util.SourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.TagType;

import org.apache.commons.lang.StringUtils;

public class ContentScanner {
	private SkyCSharpProject skyCSharpProject;
	
	////hiddenField
	private InternalRule hiddenFieldInternalRule;
	/**
	 * Matched against the lowercased tag name, so "hidden", "inputhidden" and any prefixed form
	 * such as "s:hidden" count as hidden fields.
	 */
	private Pattern hiddenFieldPattern = Pattern.compile("(.+:)?(hidden|inputhidden)");
	
	////crossSiteRequestForgery
	private InternalRule crossSiteRequestForgeryInternalRule;
	/**
	 * Any form tag, bare or prefixed like "s:form", is reported with no further check of its
	 * contents.
	 */
	private Pattern crossSiteRequestForgeryPattern = Pattern.compile("(.+:)?form");
	
	////htmlCommentInJsp
	private InternalRule htmlCommentInJspInternalRule;
	/**
	 * Without DOTALL, each ".*" stops at a line break, so only comment bodies on a single line can
	 * match this exemption.
	 */
	private Pattern htmlCommentInJspServersideIncludesPattern = Pattern.compile(".*#config.*|.*#echo.*|.*#elif.*|.*#else.*|.*#endif.*|.*#exec.*|.*#flastmod.*|.*#fsize.*|.*#if.*|.*#include.*|.*#printenv.*|.*#set.*");
	/**
	 * DOTALL lets a multi-line conditional comment such as "[if lt IE 9]> ... <![endif]" match as
	 * a whole.
	 */
	private Pattern htmlCommentInIeConditionalCommentsPattern = Pattern.compile(".*\\[if(\\s)+(gt|gte|lt|lte|!)?(\\s)*IE.*|.*<!\\[endif\\].*", Pattern.DOTALL);
	
	////passwordInCommentInJsp
	private InternalRule passwordInCommentInJspInternalRule;
	
	/**
	 * Group 1 captures the keyword (passwd, password or passphrase, any case), followed by an
	 * optional colon, full-width colon, "=" or "-" and at least one non-space character. Because
	 * the leading ".*" is greedy and cannot cross a line break, each match ends at the last such
	 * keyword on a line, e.g. "db password: abc" yields group 1 "password".
	 */
	private static Pattern passwordPattern = Pattern.compile("(?i).*(pass(wd|word|phrase))\\s*(：|:|=|-)?\\s*\\S+");
	/**
	 * Matches text where the part after the keyword ends with the Chinese word for password, i.e.
	 * a label rather than a value.
	 */
	private static Pattern notPasswordPattern = Pattern.compile("(?i).*(pass(wd|word|phrase))\\s*(：|:|=|-)?.*密码\\s*");
	
	//// 名称中包含password等字样
	private static Pattern namePasswordPattern = Pattern.compile("(?i).*(pass(wd|word|phrase)).*");
	
	//// suspiciousCommentInJsp: 检测注释中的潜在bug标记
	private InternalRule suspiciousCommentInJsp;
	
	//// suspiciousCommentInJsp: 检测注释中的潜在bug标记
	private static Pattern suspiciousPattern = Pattern.compile("(?i).*\\b(bug|hack|fixme|later|todo)(：|:|\\s).*");
	
	//// inputPasswdTypeNotPasswdInJsp: 密码输入域类型不是password
	private InternalRule inputPasswdTypeNotPasswdInJsp;
	
	//// unprotectedTransportCredentialsInJsp: 未受保护的传递的敏感信息
	private InternalRule unprotectedTransportCredentialsInJsp;
	
	//// informationExposureInGetRequest: 在get请求中敏感信息暴露
	private InternalRule informationExposureInGetRequest;
	
	//// ognlExpressionInjection: OGNL表达式注入(OGNL Expression Injection)
	private InternalRule ognlExpressionInjection;
	
	//// ognlExpressionInjection: OGNL表达式注入(OGNL Expression Injection)
	private InternalRule ognlExpressionInjection2;
	
	//// ognlExpressionInjection: OGNL表达式注入(OGNL Expression Injection)
	private InternalRule ognlExpressionInjection3;
	
	//// ognlExpressionInjection: OGNL表达式注入(OGNL Expression Injection)
	private InternalRule ognlExpressionInjection4;
	
	/**
	 * Every rule is looked up once here. A rule absent from the rule set leaves its field null,
	 * and scanFile then skips that check.
	 */
	public ContentScanner(SkyCSharpProject skyCSharpProject){
		this.skyCSharpProject = skyCSharpProject;
		this.hiddenFieldInternalRule = Rules.getRuleSet().getInternalRule(InternalRule.HIDDEN_FIELD);
		this.crossSiteRequestForgeryInternalRule = Rules.getRuleSet().getInternalRule(InternalRule.CROSS_SITE_REQUEST_FORGERY);
		this.htmlCommentInJspInternalRule = Rules.getRuleSet().getInternalRule(InternalRule.HTML_COMMENT_IN_JSP);
		this.passwordInCommentInJspInternalRule = Rules.getRuleSet().getInternalRule(InternalRule.PASSWORD_IN_COMMENT_IN_JSP);
		this.suspiciousCommentInJsp = Rules.getRuleSet().getInternalRule(InternalRule.SUSPICIOUS_COMMENT_IN_JSP);
		this.inputPasswdTypeNotPasswdInJsp = Rules.getRuleSet().getInternalRule(InternalRule.INPUT_PASSWD_TYPE_NOT_PASSWD_IN_JSP);
		this.unprotectedTransportCredentialsInJsp = Rules.getRuleSet().getInternalRule(InternalRule.UNPROTECTED_TRANSPORT_CREDENTIALS_IN_JSP);
		this.informationExposureInGetRequest = Rules.getRuleSet().getInternalRule(InternalRule.INFORMATION_EXPOSURE_IN_GET_REQUEST);
		this.ognlExpressionInjection = Rules.getRuleSet().getInternalRule(InternalRule.OGNL_Expression_Injection);
		this.ognlExpressionInjection2 = Rules.getRuleSet().getInternalRule(InternalRule.OGNL_Expression_Injection2);
		this.ognlExpressionInjection3 = Rules.getRuleSet().getInternalRule(InternalRule.OGNL_Expression_Injection3);
		this.ognlExpressionInjection4 = Rules.getRuleSet().getInternalRule(InternalRule.OGNL_Expression_Injection4);
	}
	/**
	 * Progress is started with the file count and advanced once per file. scanFile catches its own
	 * failures, so one unreadable file does not stop the loop.
	 */
	public void runScanner() {
		Set<SourceFile> allHtmlFileList = skyCSharpProject.getAllhtmls();
		
		ProgressUtil.start(ProgressUtil.Proportion.CONTENT, allHtmlFileList.size());
		for(SourceFile sourceFile : allHtmlFileList){
			scanFile(sourceFile);
			
			ProgressUtil.click();
		}
		ProgressUtil.end();
	}
	
	/**
	 * Converts the element's full span into {beginRow, beginColumn, endRow, endColumn}.
	 */
	private int[] getLineAndColumn(Source source, Element element) {
		int begin = element.getBegin();
		int end = element.getEnd();
		
		return getLineAndColumn(source, begin, end);
	}
	
	/**
	 * Takes raw character offsets into the source, so findings inside a comment can point at just
	 * the matched keyword instead of the whole element.
	 */
	private int[] getLineAndColumn(Source source, int begin, int end) {
		int[] lineAndColumn = new int[4];
		lineAndColumn[0] = source.getRow(begin);
		lineAndColumn[1] = source.getColumn(begin);
		lineAndColumn[2] = source.getRow(end);
		lineAndColumn[3] = source.getColumn(end);
		
		return lineAndColumn;
	}
	
	private void scanFile(SourceFile sourceFile){
		// Prefix to URI, filled from taglib directives as elements are visited and read by the
		// OGNL checks below.
		Map<String, String> taglibs = new HashMap<String, String>();
		InputStream inputStream = null;
		InputStreamReader reader = null;
		
		try{
			inputStream = sourceFile.getBOMStream();
			reader = new InputStreamReader(inputStream, sourceFile.getEncoding());
			Source source = new Source(reader);
			List<Element> allElements = source.getAllElements();
			for(Element element : allElements){
				String name = element.getName();
				if(StringUtils.isBlank(name)){
					continue;
				}
				if (name.equals("%")) {
					String tagText = element.toString();
					// "<%@ taglib" is ten characters, so substring(10, length - 2) leaves only the
					// attribute text. For example, '<%@ taglib prefix="s" uri="/struts-tags" %>'
					// yields {prefix=s, uri=/struts-tags}.
					if (tagText.matches("<%@\\s*taglib.*%>")) {
						Map<String, String> parseAttribute = parseAttribute(tagText.substring(10, tagText.length() - 2));
						String prefix = parseAttribute.get("prefix");
						String uri = parseAttribute.get("uri");
						if (StringUtils.isEmpty(name)) {
							continue;
						}
						taglibs.put(prefix, uri);
					}
				}
				
				////HiddenField
				if(hiddenFieldInternalRule != null){
					boolean isHiddenField = false;
					// An element is a hidden field either as an input whose type attribute is
					// "hidden" (any case) or by its tag name matching hiddenFieldPattern.
					if("input".equalsIgnoreCase(name)){
						Attributes attributes = element.getAttributes();
						for(Attribute attribute : attributes){
							String attributeName = attribute.getName();
							String attributeValue = attribute.getValue();
							
							if("type".equalsIgnoreCase(attributeName) && "hidden".equalsIgnoreCase(attributeValue)){
								isHiddenField = true;
								break;
							}
						}
					}
					if(hiddenFieldPattern.matcher(name.toLowerCase()).matches()){
						isHiddenField = true;
					}
					if(isHiddenField){
						ASTNodeVulnerability.add(getLineAndColumn(source, element), hiddenFieldInternalRule, sourceFile, name,name);
					}
				}
				
				//// crossSiteRequestForgery : form
				if(crossSiteRequestForgeryInternalRule != null){
					if(crossSiteRequestForgeryPattern.matcher(name.toLowerCase()).matches()){
						ASTNodeVulnerability.add(getLineAndColumn(source, element), crossSiteRequestForgeryInternalRule, sourceFile,name,name);
					}
				}
				
				//// htmlCommentInJsp : html-style-comments
				if(htmlCommentInJspInternalRule != null && sourceFile.getType().equals(FileType.JSP)){
					StartTag startTag = element.getStartTag();
					if(startTag != null){
						TagType tagType = startTag.getTagType();
						if(StartTagType.COMMENT.equals(tagType)){
							// Skips "<!--" and drops "-->", leaving the comment body. For "<!-- a
							// -->" at offset 0, begin 4 and end 10 - 3 = 7 give " a ".
							int startPosition = element.getBegin() + 4;
							int endPosition = element.getEnd() - 3;
							String commentText = source.subSequence(startPosition, endPosition).toString();
							
							// Reported only when the body is neither a server-side include
							// directive nor an IE conditional comment.
							if(!htmlCommentInJspServersideIncludesPattern.matcher(commentText).matches() && !htmlCommentInIeConditionalCommentsPattern.matcher(commentText).matches()){
								ASTNodeVulnerability.add(getLineAndColumn(source, element), htmlCommentInJspInternalRule, sourceFile,"html注释","html注释");
							}
						}
					}
				}
				
				//// inputPasswdTypeNotPasswdInJsp: 密码输入域类型不是password
				if(inputPasswdTypeNotPasswdInJsp != null){
					boolean isInputPasswd = false;
					boolean typeNotPasswd = false;
					
					// Reports an input whose name contains passwd, password or passphrase (any
					// case) and whose type attribute is present but is not "password". For
					// example, <input name="userPassword" type="text"> is reported, while an input
					// with no type attribute is not.
					if("input".equalsIgnoreCase(name)){
						Attributes attributes = element.getAttributes();
						for(Attribute attribute : attributes){
							String attributeName = attribute.getName();
							String attributeValue = attribute.getValue();
							if(attributeValue == null){
								continue;
							}
							Matcher matcher = namePasswordPattern.matcher(attributeValue);
							if("name".equalsIgnoreCase(attributeName) && matcher.matches()){
								isInputPasswd = true;
								// Skips the type test for the name attribute itself.
								continue;
							}
							if("type".equalsIgnoreCase(attributeName) && !"password".equalsIgnoreCase(attributeValue)){
								typeNotPasswd = true;
							}
						}
					}
					if(isInputPasswd && typeNotPasswd){
						ASTNodeVulnerability.add(getLineAndColumn(source, element), inputPasswdTypeNotPasswdInJsp, sourceFile,name,name);
					}
				}
				
				//// passwordInCommentInJsp : Password exposure in jsp comments
				if(passwordInCommentInJspInternalRule != null && sourceFile.getType().equals(FileType.JSP)){
					StartTag startTag = element.getStartTag();
					if(startTag != null){
						TagType tagType = startTag.getTagType();
						if(StartTagType.COMMENT.equals(tagType) || StartTagType.SERVER_COMMON_COMMENT.equals(tagType)){
							int startPosition = element.getBegin() + 4;
							// Both "<!--" and "<%--" are four characters long, while the endings
							// "-->" and "--%>" differ in length, hence 3 or 4.
							int endPosition = element.getEnd() - (StartTagType.COMMENT.equals(tagType) ? 3 : 4);
							String commentText = source.subSequence(startPosition, endPosition).toString();
							
							Matcher matcher = passwordPattern.matcher(commentText);
							while(matcher.find()){
								// Group offsets are relative to commentText. Adding startPosition
								// turns them back into source offsets, so the finding covers only
								// the keyword.
								int matcherStart = matcher.start(1);
								int matcherEnd = matcher.end(1);
								matcherStart = startPosition + matcherStart;
								matcherEnd = startPosition + matcherEnd;
								
								String passwordElementName = matcher.group(1);
								String passwordText = matcher.group(0);
								//去除明显无错的带"密码:"
								if(notPasswordPattern.matcher(passwordText).matches()){
									// Drops the match when it is only a labelled field, so no
									// finding is added for it.
									continue;
								}
								ASTNodeVulnerability.add(getLineAndColumn(source, matcherStart, matcherEnd), passwordInCommentInJspInternalRule, sourceFile,passwordElementName,passwordElementName);
							}
						}
					}
				}
				
				//// suspiciousCommentInJsp : Suspicious exposure in jsp comments
				if(suspiciousCommentInJsp != null && sourceFile.getType().equals(FileType.JSP) ){
					StartTag startTag = element.getStartTag();
					if(startTag != null){
						TagType tagType = startTag.getTagType();
						if(StartTagType.COMMENT.equals(tagType) || StartTagType.SERVER_COMMON_COMMENT.equals(tagType)){
							int startPosition = element.getBegin() + 4;
							int endPosition = element.getEnd() - (StartTagType.COMMENT.equals(tagType) ? 3 : 4);
							String commentText = source.subSequence(startPosition, endPosition).toString();
							
							Matcher matcher = suspiciousPattern.matcher(commentText);
							while(matcher.find()){
								int matcherStart = matcher.start(1);
								int matcherEnd = matcher.end(1);
								matcherStart = startPosition + matcherStart;
								matcherEnd = startPosition + matcherEnd;
								
								String commentElementName = matcher.group(1);
								ASTNodeVulnerability.add(getLineAndColumn(source, matcherStart, matcherEnd), suspiciousCommentInJsp, sourceFile, commentElementName, commentElementName);
									
							}
						}
					}
				}
				
				//// ognlExpressionInjection: OGNL表达式注入(OGNL Expression Injection)
				if(sourceFile.getType().equals(FileType.JSP) && name.indexOf(":") != -1) {
					String[] tagInfos = name.split(":");
					if (tagInfos == null || tagInfos.length != 2) {
						// This block is the last one in the loop, so continue only skips the
						// remaining OGNL tests. Earlier checks have already run for this element.
						continue;
					}
					String taglibPrefix = tagInfos[0];
					if (StringUtils.isEmpty(taglibPrefix)) {
						continue;
					}
					//判断是否为Struts标签库。
					String taglibUri = taglibs.get(taglibPrefix);
					// The prefix must have been declared with the URI "/struts-tags" by a
					// directive earlier in the same file.
					if (!"/struts-tags".equals(taglibUri)) {
						continue;
					}
					String tagName = tagInfos[1];
					// Fires when the name attribute is wrapped entirely in "%{" and "}".
					if ("i18n".equals(tagName) && ognlExpressionInjection != null) {
						String attrName = element.getAttributeValue("name");
						if (attrName == null) {
							continue;
						}
						if (attrName.startsWith("%{") && attrName.endsWith("}")) {
							ASTNodeVulnerability.add(getLineAndColumn(source, element), ognlExpressionInjection, sourceFile,name,name);
						}
					}
					// For the listed tags, a "%{...}" name with no value attribute hits rule 2.
					// When the tag has no name, a "%{...}" key with no value hits rule 3 instead.
					if (tagName != null && tagName.matches("actionerror|actionmessage|a|checkbox|checkboxlist|combobox|datetextfield|debug|doubleselect|fielderror|form|hidden|inputtransferselect|label|optiontransferselect|password|radio|select|textfield|token")) {
						String attrName = element.getAttributeValue("name");
						if (ognlExpressionInjection2 != null && attrName != null && attrName.startsWith("%{") && attrName.endsWith("}")) {
							String attrValue = element.getAttributeValue("value");
							if (attrValue == null) {
								ASTNodeVulnerability.add(getLineAndColumn(source, element), ognlExpressionInjection2, sourceFile,name,name);
							}
						}
						if (ognlExpressionInjection3 != null && attrName == null) {
							attrName = element.getAttributeValue("key");
							if (attrName != null && attrName.startsWith("%{") && attrName.endsWith("}")) {
								String attrValue = element.getAttributeValue("value");
								if (attrValue == null) {
									ASTNodeVulnerability.add(getLineAndColumn(source, element), ognlExpressionInjection3, sourceFile,name,name);
								}
							}
						}
					}
					// Requires a "%{...}" name and searchValueStack exactly "true"; the comparison
					// is case-sensitive.
					if ("text".equals(tagName) && ognlExpressionInjection4 != null) {
						String attrName = element.getAttributeValue("name");
						String attrValue = element.getAttributeValue("searchValueStack");
						if (attrName != null && attrName.startsWith("%{") && attrName.endsWith("}")) {
							if (attrValue != null && attrValue.equals("true")) {
								ASTNodeVulnerability.add(getLineAndColumn(source, element), ognlExpressionInjection4, sourceFile,name,name);
							}
						}
					}
				}
			}
			
			//// unprotectedTransportCredentialsInJsp: 未受保护的传递的敏感信息
			if (unprotectedTransportCredentialsInJsp != null && sourceFile.getType().equals(FileType.JSP)) {
				// Starts from the top-level elements, and isSensitiveFromPage descends from there.
				List<Element> elements = source.getChildElements();
				isSensitiveFromPage(elements, source, sourceFile);
			}
			
			//// informationExposureInGETRequest: 用户信息暴露（GET Request）
			if (informationExposureInGetRequest != null) {
				List<Element> elements = source.getChildElements();
				getExposureInformationGetForm(elements, source, sourceFile);
			}
		}catch(IOException e){
			LoggerUtil.getLogger().error("读取文件错误:" + sourceFile.getFilePath().getPlatformNeutralString(), e);
		} catch (OutOfMemoryError e) {
			throw e;
		}catch(Throwable e){
			LoggerUtil.getLogger().error("读取文件错误:" + sourceFile.getFilePath().getPlatformNeutralString(), e);
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					LoggerUtil.getLogger().error("读取文件错误:" + sourceFile.getFilePath().getPlatformNeutralString(), e);
				}
			}
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					LoggerUtil.getLogger().error("读取文件错误:" + sourceFile.getFilePath().getPlatformNeutralString(), e);
				}
			}
		}
	}
	
	/**
	 * 解析属性格式为name="value"，多组属性用空格分隔
	 */
	private Map<String, String> parseAttribute(String value) {
		// Splits on single spaces, so a quoted value containing a space or "=" is broken apart and
		// dropped. Only double-quoted values are kept, with the quotes removed; single-quoted or
		// unquoted values are ignored.
		Map<String, String> attributeMap = new HashMap<String, String>();
		String[] attrs = value.split(" ");
		for (String attr : attrs) {
			if (StringUtils.isEmpty(attr)) {
				continue;
			}
			if (attr.indexOf("=") != -1) {
				String[] tmp = attr.split("=");
				if (tmp.length != 2) {
					continue;
				}
				String key = tmp[0].trim();
				String val = tmp[1].trim();
				if (StringUtils.isEmpty(key) || StringUtils.isEmpty(val)) {
					continue;
				}
				if (val.startsWith("\"") && val.endsWith("\"")) {
					attributeMap.put(key, val.substring(1, val.length() - 1));
				}
			}
		}
		return attributeMap;
	}
	
	/**
	 * Matches a value containing register, login or logon in any case, or the Chinese words for
	 * login, register or checkout.
	 */
	private static Pattern sensitivePattern = Pattern.compile("(?i).*(register|login|logon|登录|注册|结账).*");
	private void isSensitiveFromPage(List<Element> elements, Source source, SourceFile sourceFile) {
		if (elements.isEmpty()) {
			return;
		}
		for(Element element : elements){
			String name = element.getName();
			
			if(StringUtils.isBlank(name)){
				continue;
			}
			
			if (name.equalsIgnoreCase("form")) {
				Attributes attributes = element.getAttributes();
				String action = null;
				for (Attribute attr : attributes) {
					String attributeName = attr.getName();
					if ("action".equalsIgnoreCase(attributeName)) {
						action = attr.getValue();
						break;
					}
				}
				// Forms with no action, a relative action or an https action are not examined.
				if (action == null || !action.matches("(?i)^(http:).*")) {
					continue;
				}
				List<Element> allElements = element.getAllElements("value", sensitivePattern);
				for (Element input : allElements) {
					String value = input.getAttributeValue("type");
					if ("submit".equalsIgnoreCase(value)) {
						ASTNodeVulnerability.add(getLineAndColumn(source, element), unprotectedTransportCredentialsInJsp, sourceFile, name, name);
						break;
					}
				}
				continue;
			}
			isSensitiveFromPage(element.getChildElements(), source, sourceFile);
		}
	}
	/**
	 * Walks the tree the same way as isSensitiveFromPage, stopping at each form. A form is
	 * reported once when its method is "get" (any case) and any descendant's name attribute
	 * contains passwd, password or passphrase. A form with no method attribute is not reported.
	 */
	private void getExposureInformationGetForm(List<Element> elements, Source source, SourceFile sourceFile) {
		for(Element element : elements){
			
			String name = element.getName();
			if(StringUtils.isBlank(name)){
				continue;
			}
			
			if (name.equalsIgnoreCase("form")) {
				String method = element.getAttributeValue("method");
				if (method == null || !method.equalsIgnoreCase("get") ) {
					continue;
				}
				List<Element> allElements = element.getAllElements("name", namePasswordPattern);
				if (!allElements.isEmpty()) {
					ASTNodeVulnerability.add(getLineAndColumn(source, element), informationExposureInGetRequest, sourceFile, name, name);
				}
				continue;
			}
			getExposureInformationGetForm(element.getChildElements(), source, sourceFile);
		}
	}
}
