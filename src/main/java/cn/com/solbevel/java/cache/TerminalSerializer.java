/*
 * Serializes terminal sets so that each Terminal found in the object graph is written as a handle
 * holding only its integer id, and each handle read back is replaced by whatever the
 * TerminalCalculator passed to the constructor returns from getTerminalByIndex for that id.
 * Writing needs no calculator, but reading does. Data must therefore be read against a calculator
 * whose terminal numbering matches the one in use when it was written.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.scan.analyzer.taint.TerminalCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class TerminalSerializer
  extends JavaSerializer<TerminalCalculator.TerminalSet>
{
  private TerminalCalculator calc;
  
  public TerminalSerializer(TerminalCalculator calc)
  {
    this.calc = calc;
  }
  
  public ObjectOutputStream getObjectOutputStream(OutputStream out)
    throws IOException
  {
    return new IssueCalculationOutputStream(out);
  }
  
  public ObjectInputStream getObjectInputStream(InputStream input)
    throws IOException
  {
    return new IssueCalculationInputStream(input, this.calc);
  }
  
  private static final class IssueCalculationOutputStream
    extends ObjectOutputStream
  {
    private IssueCalculationOutputStream(OutputStream out)
      throws IOException
    {
      super(out);
      // Without this flag ObjectOutputStream never calls replaceObject, and the swap of terminals
      // for handles would not happen.
      enableReplaceObject(true);
    }
    
    protected Object replaceObject(Object obj)
      throws IOException
    {
      if ((obj instanceof TerminalCalculator.Terminal)) {
        return new TerminalSerializer.TerminalHandle((TerminalCalculator.Terminal)obj);
      }
      return super.replaceObject(obj);
    }
  }
  
  private static final class IssueCalculationInputStream
    extends ObjectInputStream
  {
    private TerminalCalculator calculator;
    
    private IssueCalculationInputStream(InputStream in, TerminalCalculator calculator)
      throws IOException
    {
      super(in);
      this.calculator = calculator;
      // Required for resolveObject to run; without it readers would get TerminalHandle objects
      // back instead of terminals.
      enableResolveObject(true);
    }
    
    protected Object resolveObject(Object obj)
      throws IOException
    {
      if ((obj instanceof TerminalSerializer.TerminalHandle)) {
        return ((TerminalSerializer.TerminalHandle)obj).get(this.calculator);
      }
      return super.resolveObject(obj);
    }
  }
  
  private static final class TerminalHandle
    implements Serializable
  {
    private int id;
    
    public TerminalHandle(TerminalCalculator.Terminal terminal)
    {
      this.id = terminal.id;
    }
    
    public Object get(TerminalCalculator calc)
    {
      return calc.getTerminalByIndex(this.id);
    }
  }
}
