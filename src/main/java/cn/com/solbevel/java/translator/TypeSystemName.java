package cn.com.solbevel.java.translator;

/**
 * {@link String} 常量类, 语法树中插桩使用的几个常量符号
 *
 */
public class TypeSystemName {

  /**
   * 返回 sky 常量, 表示类型/类/类成员/命名空间
   */
  public static final String BSSY = "SSY";
  /**
   * Lower-case form of BSSY; the two are independent literals.
   */
  public static final String SSY  = "ssy";
  /**
   * 返回 sky 常量, 插桩时使用的局部变量前缀
   */
  public static final String SKY_TMP = "__SSY_tmp";

  /**
   * 返回 sky 常量, 表示对象
   */
  public static final String SKY_OBJECT = "__ssy__object";

  /**
   * 返回 sky 常量, 表示顶层成员函数
   */
  public static final String SKY_TOPLEVEL_METHOD = "~ssy~toplevel~method";

  /**
   * 返回 sky 常量, 表示外部依赖
   */
  public static final String SKY_EXTERN      = "~ssy~extern~";
  /**
   * SKY_EXTERN followed by "."; keep the two in step when renaming.
   */
  public static final String SKY_EXTERN_POINT= "~ssy~extern~.";

  /**
   * 返回 sky 常量, 表示函数中是否出现了异常
   */
  public static final String SKY_HASEXCEPTIONOCCURRED = "~ssy~hasexceptionoccurred";

  /**
   * 返回 sky 常量, 表示是.net源码
   */
  public static final String SKY_DOTNET = "~ssy~dotnet~";

  /**
   * 返回 sky 常量, 表示未知的对象
   */
  public static final String SKY_UNKNOWN = "~ssy~unknown";

  /**
   * These two use the upper-case "__SSY__" form rather than the "~ssy~" form used elsewhere.
   */
  public static final String SKY_VALIDATEREQUESTFALSE   = "__SSY__ValidateRequestFalse";
  public static final String SKY_VALIDATEREQUESTOMITTED = "__SSY__ValidateRequestOmitted";

  public static final String SKY_TYPE_INFO  = "~ssy~type_info";

  public static final String SKY_RUNTIME_SIZEOF="~ssy~runtime~sizeof";

  public static final String SKY_DYNAMIC_CAST="~ssy~dynamic~cast";

  public static final String SKY_CPP_SOME_INT = "~ssy~cpp~some_int";

  public static final String SKY_ATOMIC_INIT="~ssy~atomic_init";

  public static final String SKY_ATOMICT="~ssy~atomic";
}
