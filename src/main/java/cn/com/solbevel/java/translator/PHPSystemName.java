/*
 * Holds string constants naming the reserved prefixes, markers and annotation tags that the
 * translator inserts into translated code.
 */
package cn.com.solbevel.java.translator;

/**
 * 存放系统中用到的标识符的命名空间前缀
 */
public class PHPSystemName {
  public static final String SKY = "skysyst";

  public static final String SKY_PREFIX = "__skysyst";

  public static final String CASTTO_PREFIX = "_castto";

  /**
   * Equals SKY_PREFIX followed by CASTTO_PREFIX; each SKY_CASTTO_* constant below is this value
   * plus a target type name, so keep them in step if the prefix changes.
   */
  public static final String SKY_CASTTO_PREFIX = "__skysyst_castto";

  public static final String SKY_CASTTO_UNSET = "__skysyst_casttounset";

  public static final String SKY_CASTTO_STRING = "__skysyst_casttostring";

  public static final String SKY_CASTTO_INT = "__skysyst_casttoint";

  public static final String SKY_CASTTO_FLOAT = "__skysyst_casttofloat";

  public static final String SKY_CASTTO_BOOL = "__skysyst_casttobool";

  public static final String SKY_CASTTO_ARRAY = "__skysyst_casttoarray";

  public static final String SKY_CASTTO_OBJECT = "__skysyst_casttoobject";

  public static final String SKY_CASTTO_BINARY = "__skysyst_casttobinary";

  public static final String ANNOTATION_SKY = "@skysyst";

  /**
   * Both tags extend ANNOTATION_SKY, which is "@" plus SKY, with a hyphenated suffix.
   */
  public static final String ANNOTATION_SKY_CALL_TARGET = "@skysyst-call-target";

  public static final String ANNOTATION_SKY_RETURN_TYPE = "@skysyst-return-type";

  /**
   * 插桩标识符
   */
  public static final String WAVE = "~";

  public static final String DATAFLOWBRIDGE = "skysyst~dataflow~bridge";

  /**
   * WAVE followed by DATAFLOWBRIDGE, whose parts are themselves joined by WAVE.
   */
  public static final String WAVE_DATAFLOWBRIDGE = "~skysyst~dataflow~bridge";

  public static final String SKY_ASM = "__skysyst_asm";

  /**
   * SKY_ASM_USE and SKY_ASM_DEF are SKY_ASM plus "_use" and "_def".
   */
  public static final String SKY_ASM_USE = "__skysyst_asm_use";

  public static final String SKY_ASM_DEF = "__skysyst_asm_def";

  /**
   * PHP源码中的-源码标签 需特殊处理
   */
  public static final String WAVE_SOURCEANNOTATIONS = "~skysyst~source~annotations";

  /**
   * 语义图安全检测插桩的符号
   */
  public static final String BSKSY = "Sksy";

  /**
   * Lower-case form of BSKSY; the markers below join one of these two spellings with other words
   * using WAVE.
   */
  public static final String SKSY = "sksy";

  public static final String SY_ANNOTATIONS_FUNCTION = "~sksy~annotations~function~";

  public static final String SY_DUMMY = "~Sksy~Dummy";

  public static final String SY_SCHEMA = "~sksy~schema~";

  public static final String BOX_ENUM = "~sksy~box~enum";

  public static final String FILE_SCOPE_INIT = "__file_scope_init";
}
