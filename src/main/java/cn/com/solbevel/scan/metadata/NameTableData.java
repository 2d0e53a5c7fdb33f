package cn.com.solbevel.scan.metadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
Data that is written to and read from the NST in a second serialization pass.
*/
public interface NameTableData extends Serializable {
    /**
     * readObjectPass2 must read exactly what this writes, in the same order.
     */
    void writeObjectPass2(ObjectOutputStream oos) throws IOException;
    void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException;
}
