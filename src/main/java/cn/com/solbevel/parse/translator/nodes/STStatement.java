package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.AnnotationKey;

/**
 * A statement, which holds a reference to the parent node it belongs to and can
 * be labeled.
 */
public abstract class STStatement extends STNode {

  /**
   * The id is ignored.
   */
  public STStatement(int i) {
    this();
  }

  public STStatement() {
    super();
  }

  public STStatement(SourceInfoProducer sip) {
    super(sip);
  }

  /**
   * Copy constructor.
   */
  protected STStatement(STStatement from) {
    super(from);
  }

  // Annotation keys.
  public static final AnnotationKey<String> ANN_LABEL = new AnnotationKey<String>(
      "Label");

  public String getLabel() {
    return getAnnotation(ANN_LABEL);
  }

  public void setLabel(String label) {
    annotate(ANN_LABEL, label);
  }

  public void removeLabel() {
    removeAnnotation(ANN_LABEL);
  }

  /**
   * A label that starts with the marker below identifies a tool-generated statement. An unlabelled
   * statement is never tool-generated.
   */
  public boolean isToolGenerated() {
    String label = getLabel();
    if (label != null && label.startsWith(TOOL_GENERATED)) return true;
    return false;
  }

  private static String TOOL_GENERATED = "~tool_generated~";
}
