/*
 * A non-direct call target that links a call site to an IRAlternativeFunCall. It resolves its
 * target through the alternative call's primary function resolution. The target is always a family
 * of one, at index 0. Its call type picks the message used to label the call-graph edge. The JSON
 * annotation limits serialization to the four listed properties. The no-argument constructor and
 * setters let a bean-style deserializer refill them.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(includes = { "callSite", "alternativeCall", "confidence", "callType" })
public class AlternativeCallTarget implements CallTarget {
  
  public void setCallSite(IRFunCall callSite) {
    this.callSite = callSite;
  }
  // Unlike the four-argument constructor, this setter does not register this object as the
  // alternative call's target.
  public void setAlternativeCall(IRAlternativeFunCall alternativeCall) {
    this.alternativeCall = alternativeCall;
  }
  public void setConfidence(ConfidenceFactor confidence) {
    this.confidence = confidence;
  }
  public void setCallType(Type callType) {
    this.callType = callType;
  }

  // Each kind returns a fixed message, and DOTNET_CAB and UNKNOWN share the generic one.
  public enum Type {
    JAVA_JNI {
      public Message getMessage() {
        return JAVA_JNI_MSG;
      }
    },
    JAVA_WEB_DISPATCH {
      public Message getMessage() {
        return JAVA_WEB_DISPATCH_MSG;
      }
    },
    DOTNET_CAB {
      public Message getMessage() {
        return GENERIC_MSG;
      }
    },
    JSP_CUSTOMTAG {
      public Message getMessage() {
        return JSP_CUSTOMTAG_MSG;
      }
    },
    PHP_LAMBDA {
      public Message getMessage() {
        return PHP_LAMBDA_MSG;
      }
    },
    SQL_SERVER_SP {
      public Message getMessage() {
        return SQL_SERVER_SP_MSG;
      }
    },
    STORED_PROCEDURE {
      public Message getMessage() {
        return STORED_PROCEDURE_MSG;
      }
    },
    STATE_INJECTION {
      public Message getMessage() {
        return STATE_INJECTION_MSG;
      }
    },
    STRUTS_FWD {
      public Message getMessage() {
        return STRUTS_FWD_MSG;
      }
    },
    UNKNOWN {
      public Message getMessage() {
        return GENERIC_MSG;
      }
    },
    ;
    
    /**
     * The messages are built once per enum class and shared by every target of that kind.
     */
    private static final Message GENERIC_MSG = new Message(Message.UNKNOWN, 1604, new Object[0]);
    private static final Message JAVA_JNI_MSG = new Message(Message.UNKNOWN, 1609, new Object[0]);
    private static final Message JAVA_WEB_DISPATCH_MSG = new Message(Message.UNKNOWN, 1643, new Object[0]);
    private static final Message JSP_CUSTOMTAG_MSG = new Message(Message.UNKNOWN, 1640, new Object[0]);
    private static final Message PHP_LAMBDA_MSG = new Message(Message.UNKNOWN, 1642, new Object[0]);
    private static final Message SQL_SERVER_SP_MSG = new Message(Message.UNKNOWN, 1610, new Object[0]);
    private static final Message STORED_PROCEDURE_MSG = new Message(Message.UNKNOWN, 1611, new Object[0]);
    private static final Message STATE_INJECTION_MSG = new Message(Message.UNKNOWN, 1112, new Object[0]);
    private static final Message STRUTS_FWD_MSG = new Message(Message.UNKNOWN, 1613, new Object[0]);
    
    public abstract Message getMessage();
  }

  private IRFunCall callSite;
  private IRAlternativeFunCall alternativeCall;
  private ConfidenceFactor confidence;
  private Type callType;

  // Leaves every field null, so the setters must run before any getter that dereferences them.
  public AlternativeCallTarget() {}
  
  public AlternativeCallTarget(IRFunCall callSite, IRAlternativeFunCall alternativeCall, ConfidenceFactor confidence, Type callType) {
    this.callSite = callSite;
    this.alternativeCall = alternativeCall;
    // Links the alternative call back to this target, which gives the IR node a reference to its
    // resolution.
    alternativeCall.setTarget(this);
    this.confidence = confidence;
    this.callType = callType;
  }
  
  // The target is the primary resolution of the alternative call.
  public FunMeta getTarget() {
    return alternativeCall.getPrimaryFunResolution();
  }

  public CallGraphEdge getCallGraphEdge() {
    // Builds a new edge on each call, from the function enclosing the call site to the primary
    // resolution, labeled with the call type's message.
    return new IndirectCallTarget.IndirectCallGraphEdge(callSite.getEnclosingFunDecl().findFunMeta(), alternativeCall.getPrimaryFunResolution(), getCallType());
  }
  
  public Message getCallType() {
    return callType.getMessage();
  }
  
  @ThreadSafe
  public int getFamilySize() {
    return 1;
  }

  @ThreadSafe
  public int getFamilyIndex() {
    return 0;
  }

  public boolean isDirect() {
    return false;
  }

  public IRFunCall getCallSite() { return callSite; }

  public IRAlternativeFunCall getAlternativeCall() { return alternativeCall; }

  public ConfidenceFactor getConfidence() { return confidence; }
  
  public String getKind() {
    return "alternative";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AlternativeCallTarget that = (AlternativeCallTarget) o;

    if (!alternativeCall.getPrimaryFunResolution().equals(that.alternativeCall.getPrimaryFunResolution())) return false;
    if (!callSite.equals(that.callSite)) return false;
    if (!callType.equals(that.callType)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same three values that equals compares, so equal targets hash alike.
    int result = callSite.hashCode();
    result = 31 * result + alternativeCall.getPrimaryFunResolution().hashCode();
    result = 31 * result + callType.hashCode();
    return result;
  }
}
