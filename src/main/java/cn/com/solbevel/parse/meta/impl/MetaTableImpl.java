/*
 * Keeps a table of types and functions, each addressed by its position in its list, plus per-file
 * type and encoding maps and a cross-reference store mapping file → line → column ranges (Use
 * objects) to a symbol or a declaration location. Uses come from registerSymbol, or are loaded
 * lazily from a zip archive in which an XML properties index names one serialized entry per source
 * file. The position lookups and findUsages read the archive first and then scan the cached
 * per-line lists. Index-based uses resolve back through getType and getFunction, so list positions
 * must stay stable.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.ClassSymbol;
import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.parse.meta.FunctionSymbol;
import cn.com.solbevel.parse.meta.MetaTable;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.Symbol;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.parse.sourcemarkup.CrossReferenceData;
import cn.com.solbevel.parse.sourcemarkup.SourceElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MetaTableImpl implements Serializable, MetaTable {

    private static final long serialVersionUID = -6218106961960085126L;

    public MetaTableImpl() {
    }

    /**
     * Keeps the given lists and maps as they are and stores each symbol's position in its index
     * field, so getIndex agrees with list order; the casts require every element to be a Class or
     * a Function.
     */
    public MetaTableImpl(List<ClassSymbol> types, List<FunctionSymbol> functions,
                         Map<String, FileType> fileTypes, Map<String, String> fileEncodings) {
        this.types = types;
        this.functions = functions;
        this.fileTypes = fileTypes;
        this.fileEncodings = fileEncodings;
        for (int i = 0; i < types.size(); i++)
            ((Class) types.get(i)).index = i;
        for (int i = 0; i < functions.size(); i++)
            ((Function) functions.get(i)).index = i;
    }

    public static final String XREFDATA_PREFIX = "src-xrefdata/";

    /**
     * Appends only elements not already in existing, giving each the next position as its index:
     * with 3 existing entries and newOnes [a (present), b, c], b gets 3 and c gets 4. Presence is
     * tested with equals/hashCode against a set built from existing before the loop.
     */
    public <T extends Symbol> void addNewElements(Collection<T> newOnes,
                                                  Collection<T> existing) {
        Set<T> old = new HashSet<T>();
        old.addAll(existing);
        int i = existing.size();
        for (T c : newOnes) {
            if (!old.contains(c)) {
                c.setIndex(i++);
                existing.add(c);
            }
        }
    }

    public void addTypes(Collection<ClassSymbol> newTypes) {
        addNewElements(newTypes, types);
    }

    public void addFunctions(Collection<FunctionSymbol> newFunctions) {
        addNewElements(newFunctions, functions);
    }

    public void addFileTypes(Map<String, FileType> fileTypes) {
        this.fileTypes.putAll(fileTypes);
    }

    public void addFileEncodings(Map<String, String> fileEncodings) {
        this.fileEncodings.putAll(fileEncodings);
    }

    /**
     * Returns a copy, so callers can change the result without touching the table's own list.
     */
    public Collection<? extends ClassSymbol> getAllClasses() {
        return new LinkedList<ClassSymbol>(types);
    }

    public Collection<? extends FunctionSymbol> getAllFunctions() {
        return new LinkedList<FunctionSymbol>(functions);
    }

    /**
     * A null symbol is ignored, so callers can pass unresolved lookups straight through.
     */
    public void registerSymbol(String sourceFile, int line, int startCol,
                               int endCol, Symbol symbol) {
        if (symbol == null)
            return;
        putSymbol(sourceFile, line, new SymbolBackedUse(startCol, endCol, symbol));
    }

    /**
     * Records a use that knows only where its target is declared, not which symbol it is; a null
     * location is ignored.
     */
    public void registerSymbol(String sourceFile, int line, int startCol,
                               int endCol, SourceLocation loc) {
        if (loc == null)
            return;
        putSymbol(sourceFile, line, new LocationBackedUse(startCol, endCol, loc));
    }

    /**
     * Creates the file and line maps on first use and appends, so uses on a line keep registration
     * order; getRef returns the first range that matches, so an earlier overlapping range wins.
     */
    private void putSymbol(String sourceFile, int line, Use ref) {
        if (references == null)
            references = new HashMap<String, Map<Integer, List<Use>>>();
        Map<Integer, List<Use>> refsForFile = references.get(sourceFile);
        if (refsForFile == null)
            references.put(sourceFile, refsForFile = new HashMap<Integer, List<Use>>());
        List<Use> refsForLine = refsForFile.get(line);
        if (refsForLine == null)
            refsForFile.put(line, refsForLine = new ArrayList<Use>());
        refsForLine.add(ref);
    }

    /**
     * Loads the file's markup from the archive if it is not cached, then returns the declaration
     * location of the use covering the position, or null when none does.
     */
    public SourceLocation getDeclarationForLocation(ZipFile zip,
                                                    String sourceFile, int line, int charIndex) {
        readSourceMarkupData(zip, sourceFile);
        readSourceMarkupData(zip, sourceFile);
        Use decl = getRef(sourceFile, line, charIndex);
        return decl != null ? decl.getDefinitionLocation() : null;
    }

    public Symbol getSymbolAtLocation(ZipFile zip, String sourceFile,
                                      int line, int charIndex) {
        readSourceMarkupData(zip, sourceFile);
        Use decl = getRef(sourceFile, line, charIndex);
        // SymbolAndLocationUse must be tested first because it is also a LocationBackedUse; it
        // resolves its symbol by index against this table, while a plain LocationBackedUse yields
        // null.
        if (decl instanceof SymbolAndLocationUse)
            return ((SymbolAndLocationUse) decl).getSymbol(this);
        return decl instanceof SymbolBackedUse ? ((SymbolBackedUse) decl).symbol : null;
    }

    private Use getRef(String sourceFile, int line, int charIndex) {
        return getRef(references.get(sourceFile), line, charIndex);
    }

    /**
     * Columns are inclusive at both ends: a use spanning 4-9 matches charIndex 4 through 9 but not
     * 10. An unknown file or line, or no covering range, gives null.
     */
    private static Use getRef(Map<Integer, List<Use>> refsForFile, int line, int charIndex) {
        if (refsForFile == null)
            return null;
        List<Use> refsForLine = refsForFile.get(line);
        if (refsForLine == null)
            return null;
        for (Use use : refsForLine) {
            if (use.startCol <= charIndex && use.endCol >= charIndex)
                return use;
        }
        return null;
    }

    /**
     * Loads every file named in the archive index and keeps uses whose index-resolved symbol is
     * the same object as s. Only SymbolAndLocationUse entries are checked; each hit becomes a
     * location with that line as start and end and column 0.
     */
    public Collection<? extends SourceLocation> findUsages(ZipFile zip,
                                                           Symbol s) {
        ArrayList<SourceLocation> retVal = new ArrayList<SourceLocation>();
        readFileIndex(zip);
        for (Object sourceFile : fileIndex.keySet()) {
            Map<Integer, List<Use>> fileEntry = readSourceMarkupData(
                    zip, (String) sourceFile);
            if (fileEntry == null)
                continue;
            for (Map.Entry<Integer, List<Use>> lineEntry : fileEntry.entrySet()) {
                Integer line = lineEntry.getKey();
                for (Use decl : lineEntry.getValue()) {
                    if (decl instanceof SymbolAndLocationUse) {
                        Symbol declSymb = ((SymbolAndLocationUse) decl).getSymbol(this);
                        if (declSymb == s)
                            retVal.add(new SourceLocationImpl(
                                    (String) sourceFile, line, line, 0));
                    }
                }
            }
        }
        return retVal;
    }

    public FileType getFileType(String fileName) {
        return fileTypes.get(fileName);
    }

    /**
     * Read once; if the entry is missing or unreadable the exception is dropped and an empty
     * Properties stays cached, so later calls do not retry and find no files.
     */
    private void readFileIndex(ZipFile zip) {
        if (fileIndex == null) {
            fileIndex = new Properties();
            try {
                InputStream in = zip.getInputStream(new ZipEntry(INDEX_NAME));
                try {
                    fileIndex.loadFromXML(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the cached line map if present; otherwise looks up the entry name, trying the exact
     * file name and then the lower-cased one, deserializes the CrossReferenceDataImpl stored there
     * and caches its line map. Any failure is swallowed and null is returned without caching, so
     * the next call tries again.
     */
    public Map<Integer, List<Use>> readSourceMarkupData(ZipFile zip,
                                                        String sourceFile) {

        readFileIndex(zip);
        // After deserialization the transient field is null because field initializers do not run,
        // so a WeakHashMap is made here; its entries can then be dropped once their file-name keys
        // are no longer referenced elsewhere.
        if (references == null)
            references = new WeakHashMap<String, Map<Integer, List<Use>>>();
        Map<Integer, List<Use>> retVal = references.get(sourceFile);
        if (retVal != null)
            return retVal;
        String entryName = (String) fileIndex.get(sourceFile);
        if (entryName == null)
            entryName = (String) fileIndex.get(sourceFile.toLowerCase());
        if (entryName != null) {
            InputStream istr = null;
            try {
                ZipEntry e = zip.getEntry(entryName);
                istr = zip.getInputStream(e);
                CrossReferenceDataImpl cdi = (CrossReferenceDataImpl) new ObjectInputStream(
                        istr).readObject();
                retVal = cdi.getLocationRefs();
                references.put(sourceFile, retVal);
            } catch (Exception e) {
            } finally {
                try {
                    if (istr != null)
                        istr.close();
                } catch (IOException e) {
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the position stored on a Class or Function; any other kind gives -1, which
     * SymbolAndLocationUse treats as no symbol.
     */
    public int getIndex(Symbol s) {
        if (s.getSymbolKind() == SymbolKind.TYPE) {
            return ((Class) s).index;
        } else if (s.getSymbolKind() == SymbolKind.FUNCTION) {
            return ((Function) s).index;
        }
        return -1;
    }

    public ClassSymbol getType(int index) {
        return types.get(index);
    }

    public FunctionSymbol getFunction(int index) {
        return functions.get(index);
    }

    /**
     * Shared format version; each instance copies it when created and writes it first.
     */
    static int version = 1;

    private transient int myVersion = version;

    /**
     * Writes the version, the file-type map, the encoding map, then a count and each type, then a
     * count and each function. readObject must read in exactly this order; references and
     * fileIndex are not written.
     */
    private void writeObject(ObjectOutputStream ostr) throws IOException {
        ostr.writeInt(myVersion);
        ostr.writeObject(fileTypes);
        ostr.writeObject(fileEncodings);
        ostr.writeInt(types.size());
        for (ClassSymbol c : types) {
            ostr.writeObject(c);
        }
        ostr.writeInt(functions.size());
        for (FunctionSymbol f : functions) {
            ostr.writeObject(f);
        }
        if (version == 1)
            return;
    }

    /**
     * Mirrors writeObject field by field. The rebuilt lists reject remove(Object), as removing an
     * element would shift the positions that index-based uses rely on.
     */
    private void readObject(ObjectInputStream ostr) throws IOException,
            ClassNotFoundException {
        myVersion = ostr.readInt();
        fileTypes = (Map<String, FileType>) ostr.readObject();
        fileEncodings = (Map<String, String>) ostr.readObject();
        int sz = ostr.readInt();
        types = new ArrayList<ClassSymbol>(sz) {
            @Override
            public boolean remove(Object c) {
                throw new UnsupportedOperationException();
            }
        };
        while (sz-- > 0) {
            types.add((ClassSymbol) ostr.readObject());
        }
        sz = ostr.readInt();
        functions = new ArrayList<FunctionSymbol>(sz) {
            @Override
            public boolean remove(Object c) {
                throw new UnsupportedOperationException();
            }
        };
        while (sz-- > 0) {
            functions.add((FunctionSymbol) ostr.readObject());
        }
        if (myVersion == 1)
            return;
    }

    public Map<String, Map<Integer, List<Use>>> getReferences() {
        return references;
    }

    private static final transient String INDEX_NAME = XREFDATA_PREFIX
            + "index.xml";

    /**
     * Positions in these lists are the indices stored on symbols and used by SymbolAndLocationUse;
     * this class only appends to them.
     */
    private transient List<ClassSymbol> types = new ArrayList<ClassSymbol>();
    private transient List<FunctionSymbol> functions = new ArrayList<FunctionSymbol>();

    private transient Map<String, FileType> fileTypes = new HashMap<String, FileType>();
    private transient Map<String, String> fileEncodings = new HashMap<String, String>();

    private transient Map<String, Map<Integer, List<Use>>> references = new HashMap<String, Map<Integer, List<Use>>>();

    /**
     * Keyed by source file name, giving the archive entry that holds that file's cross-reference
     * data.
     */
    private transient Properties fileIndex;

    /**
     * A column range on one line pointing at a definition; both startCol and endCol count as
     * inside the range in getRef.
     */
    private static abstract class Use implements Serializable {
        private static final long serialVersionUID = 1412443565274867017L;
        public final int startCol, endCol;

        public Use(int startCol, int endCol) {
            this.startCol = startCol;
            this.endCol = endCol;
        }

        public Symbol getDefinition() {
            return null;
        }

        public abstract SourceLocation getDefinitionLocation();

        @Override
        public String toString() {
            return startCol + "-" + endCol + " -> " + getDefinitionLocation();
        }
    }

    private static final class SymbolBackedUse extends Use {
        private static final long serialVersionUID = 4544386988528694646L;
        public final Symbol symbol;

        public SymbolBackedUse(int startCol, int endCol, Symbol symbol) {
            super(startCol, endCol);
            this.symbol = symbol;
        }

        @Override
        public SourceLocation getDefinitionLocation() {
            return symbol.getSourceLocation();
        }

        @Override
        public Symbol getDefinition() {
            return symbol;
        }
    }

    /**
     * Stores its target as kind plus list position, so it resolves only against the table passed
     * to getSymbol; the range and location are taken from the wrapped use.
     */
    private static final class SymbolAndLocationUse extends LocationBackedUse {
        private static final long serialVersionUID = 6205457134784850805L;
        int symbolIndex;
        SymbolKind symbolKind;

        public SymbolAndLocationUse(Use u, SymbolKind symbolKind, int symbolIndex) {
            super(u.startCol, u.endCol, u.getDefinitionLocation());
            this.symbolIndex = symbolIndex;
            this.symbolKind = symbolKind;
        }

        public Symbol getSymbol(MetaTableImpl mt) {
            // An index of -1 or no kind means no symbol; TYPE reads the type list and any other
            // kind reads the function list.
            if (symbolIndex == -1 || symbolKind == null)
                return null;
            return symbolKind == SymbolKind.TYPE ? mt.getType(symbolIndex) : mt
                    .getFunction(symbolIndex);
        }
    }

    private static class LocationBackedUse extends Use {
        private static final long serialVersionUID = -3693650180180783111L;
        public final SourceLocation definitionLocation;

        public LocationBackedUse(int startCol, int endCol,
                                 SourceLocation definitionLocation) {
            super(startCol, endCol);
            this.definitionLocation = definitionLocation;
        }

        @Override
        public SourceLocation getDefinitionLocation() {
            return definitionLocation;
        }
    }

    @SuppressWarnings("unused")
    private static class CrossReferenceDataImpl implements CrossReferenceData {
        private static final long serialVersionUID = -1402535065751143855L;
        private FileType fileType;
        private Map<Integer, List<Use>> locationRefs;
        private String encoding;

        private CrossReferenceDataImpl(FileType fileType, String encoding,
                                       Map<Integer, List<Use>> locationRefs) {
            this.fileType = fileType;
            this.encoding = encoding;
            this.locationRefs = locationRefs;
        }

        /**
         * Looks up the use covering the element's begin line and begin offset, with the same
         * inclusive column match the table uses.
         */
        public SourceLocation getDeclarationForSourceElement(
                SourceElement element) {
            Use u = getRef(locationRefs, element.getBeginLine(), element
                    .getBeginOffset());
            return u == null ? null : u.getDefinitionLocation();
        }

        public FileType getFileType() {
            return fileType;
        }

        public String getFileEncoding() {
            return encoding;
        }

        @Override
        public String toString() {
            return locationRefs.toString().replace(',', '\n');
        }

        public Map<Integer, List<Use>> getLocationRefs() {
            return locationRefs;
        }

        public void setLocationRefs(
                Map<Integer, List<Use>> locationRefs) {
            this.locationRefs = locationRefs;
        }

        public void setFileType(FileType fileType) {
            this.fileType = fileType;
        }

        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }
    }
}
