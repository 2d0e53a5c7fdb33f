package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.util.memory.ClassDeclRef;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.TypeDefMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/** Used to serialize the program model. */
public class ProgramModelOutputStream extends CircularityTolerantOutputStream {
    private final BackEnd backEnd;
    /**
     * Name table data seen while writing. It is replaced with a fresh list for each batch written
     * by writeNameTableDataPass2.
     */
    private ArrayList<NameTableData> ntDataSeen = new ArrayList<NameTableData>();

    public ProgramModelOutputStream(OutputStream out, BackEnd backEnd) throws IOException {
        super(out);
        enableReplaceObject(true);
        this.backEnd = backEnd;
    }

    /** records name table data for the second pass and replaces access paths with handles */
    protected Object replaceObject(Object obj) throws IOException {
        // The object is only recorded here and is still written normally. Its pass-2 part is
        // written later, on close.
        if( obj instanceof NameTableData )
            ntDataSeen.add((NameTableData)obj);

        if( obj instanceof AccessPath )
            return new AccessPathHandle((AccessPath)obj);

        // class decl references contain full FunDecl objects: don't serialize these
        // all definitions within an input file automatically appear in the
        // name tables anyway
        if( obj instanceof ClassDeclRef )
            return null;

        // make sure type definitions are resolved before they are written
        if( obj instanceof TypeDefMeta )
             ((TypeDefMeta)obj).resolve();

        return super.replaceObject(obj);
    }

    public void close() throws IOException {
        // Pass 2 has to go out before the underlying stream is closed, because the reader expects
        // it after the object graph.
        writeNameTableDataPass2();
        super.close();
    }

    private void writeNameTableDataPass2() throws IOException {
        for(;;)
        {
            // writeObjectPass2 can reach further name table data, which replaceObject adds to the
            // new list. Swapping lists first means the batch being iterated is never modified. The
            // loop repeats until a batch is empty and a 0 is written as the terminator.
            ArrayList<NameTableData> ntds = ntDataSeen;
            int nobj = ntds.size();
            writeInt(nobj);
            if( nobj == 0 )
                break;
            ntDataSeen = new ArrayList<NameTableData>();
            for(int i=0; i < nobj; i++)
            {
                NameTableData obj = ntds.get(i);
                writeObject(new NameTableDataHandle(obj, backEnd));
                obj.writeObjectPass2(this);
            }
        }
    }
}
