/*
 * Stand-in for the C# front end, which is not part of this repository. It hands the parsing to
 * tree-sitter's C# grammar and writes, for each .cs file under a folder, the JSON syntax tree in
 * the bean format the engine's converters read (csharp/tree, java/bean), next to the source as
 * <file>.cs.json where MyCompilationUnitBean looks for it; then index.xml (the list of the sources
 * written, in the form of ResultsRender's own index) and an empty result/ folder, which ResultsRender
 * copies into the result zip. The library classes a file names (in a declaration, a catch, a cast, a
 * base list or a call) follow its own, after a "sourceNoneBean" marker, as declarations without
 * source or bodies: each with the members the file calls, under the unique names of the calls, and an
 * enum with the members the file reads. Usage: CSharpFrontEnd <source folder>.
 */
package stubs.frontend;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.PrimitiveType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.treesitter.TSNode;
import org.treesitter.TSParser;
import org.treesitter.TSTree;
import org.treesitter.TreeSitterCSharp;

public class CSharpFrontEnd {

    /** C# type keywords: framework name and primitive type (none for reference types and decimal). */
    private static final Map<String, Object[]> PREDEFINED = new HashMap<>();

    /** Well-known framework namespaces and simple type names in them, looked up through a file's usings. */
    private static final Map<String, List<String>> FRAMEWORK = new HashMap<>();

    /** The value types (structs and enums) among them, by full name. */
    private static final Set<String> VALUE_TYPES = new HashSet<>();

    /** The enums among those, whose members are read as static fields of the enum type. */
    private static final Set<String> ENUM_TYPES = new HashSet<>();

    /** Framework classes that the analysers compare by a base, by full name: the base each derives from. */
    private static final Map<String, String> BASES = new HashMap<>();

    /** Framework enums whose members' values a rule compares, declared with their fields: the type, its members from 0 up. */
    private static final Map<String, List<String>> ENUMS = new HashMap<>();

    /**
     * Framework members whose types the source need not state, as a compiler knows them, by type and
     * member: a getter's or method's value type, or a static field's type (the field is then read as a field).
     */
    private static final Map<String, String> MEMBERS = new HashMap<>();

    /** Extension methods the rules name, by receiver type and method: the static class a compiler binds them to. */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    private static final Map<String, IROperators> BINARY = new HashMap<>();

    private static final Map<String, IRModifiers> MODIFIERS = new HashMap<>();

    static {
        // sbyte gets BYTE just as byte does, although C# keeps sbyte signed and byte unsigned;
        // dynamic is read as System.Object, whereas C# binds the members of a dynamic value at run
        // time.
        String[] p = {"int Int32 INT", "long Int64 LONG", "short Int16 SHORT", "byte Byte BYTE", "sbyte SByte BYTE",
                "char Char CHAR", "bool Boolean BOOLEAN", "double Double DOUBLE", "float Single FLOAT", "uint UInt32 UINT",
                "ulong UInt64 ULONG", "ushort UInt16 USHORT", "void Void VOID", "decimal Decimal -", "string String -",
                "object Object -", "dynamic Object -"};
        for (String e : p) {
            String[] w = e.split(" ");
            PREDEFINED.put(w[0], new Object[]{"System." + w[1], w[2].equals("-") ? null : PrimitiveType.valueOf(w[2])});
        }
        String[] f = {"System String Object Exception Console Convert Math Uri Environment Random DateTime Guid Type"
                + " ArgumentException NullReferenceException SystemException ApplicationException ObsoleteAttribute"
                + " SerializableAttribute Boolean DateTimeOffset Decimal Delegate Double Enum EventArgs"
                + " FormattableString GC ICloneable IDisposable Int16 Int32 Int64 MulticastDelegate"
                + " NonSerializedAttribute Nullable SByte Single TimeZone TimeZoneInfo UInt16 UInt32 UInt64 ValueType IntPtr"
                + " TimeSpan",
                "System.IO File Path Directory FileInfo FileStream StreamReader StreamWriter Stream TextReader StringReader"
                        + " BinaryReader BinaryWriter MemoryStream BufferedStream",
                "System.Data CommandType DataSet DataTable IDbCommand IDbConnection ConnectionState",
                "System.Data.SqlClient SqlConnection SqlCommand SqlDataReader SqlParameter SqlDataAdapter",
                "System.Diagnostics Process ProcessStartInfo Debug Trace DebuggerStepThroughAttribute",
                "System.Text StringBuilder Encoding Decoder Encoder", "System.Text.RegularExpressions Regex RegexOptions",
                "System.Net WebClient WebRequest HttpWebRequest WebResponse Dns NetworkCredential",
                "System.Net.Http HttpClient HttpClientHandler",
                "System.Web HttpRequest HttpResponse HttpContext HttpCookie HttpUtility HttpServerUtility"
                        + " HttpApplication HttpPostedFileBase HttpRequestBase IHttpModule HttpCookieCollection",
                "System.Web.UI Page Control Pair Triplet UserControl",
                "System.Web.Mvc Controller ActionResult HttpPostAttribute HttpGetAttribute ValidateInputAttribute"
                        + " ValidateAntiForgeryTokenAttribute AuthorizeAttribute AcceptVerbsAttribute"
                        + " AllowHtmlAttribute BindAttribute ControllerBase HttpVerbs IValueProvider JsonResult"
                        + " ModelBinderAttribute NoAsyncTimeoutAttribute NonActionAttribute",
                "System.Security.Cryptography MD5 SHA1 SHA256 DES DESCryptoServiceProvider TripleDES RijndaelManaged Aes"
                        + " RNGCryptoServiceProvider Rfc2898DeriveBytes RSACryptoServiceProvider CipherMode"
                        + " CryptoConfig HMAC HashAlgorithm HashAlgorithmName PasswordDeriveBytes ProtectedMemory"
                        + " SymmetricAlgorithm AesManaged AesCryptoServiceProvider TripleDESCryptoServiceProvider Rijndael RC2"
                        + " RC2CryptoServiceProvider HMACMD5 HMACSHA1 HMACSHA256 HMACSHA384 HMACSHA512 KeyedHashAlgorithm",
                "System.Xml XmlDocument XmlReader XmlReaderSettings XmlTextReader XmlNode DtdProcessing XmlValidatingReader"
                        + " ValidationType XmlElement",
                "System.Xml.Serialization XmlSerializer",
                "System.Runtime.Serialization.Formatters.Binary BinaryFormatter",
                "System.Collections ArrayList Hashtable BitArray IDictionary IEqualityComparer",
                "System.Collections.Specialized NameValueCollection",
                "System.Collections.Generic List Dictionary HashSet IList IEnumerable IDictionary IEqualityComparer",
                "System.Threading Thread ThreadInterruptedException Monitor Mutex Semaphore ManualResetEvent AutoResetEvent"
                        + " EventWaitHandle",
                "System.DirectoryServices DirectoryEntry DirectorySearcher AuthenticationTypes",
                "System.ComponentModel.DataAnnotations RequiredAttribute DataType DataTypeAttribute KeyAttribute"
                        + " ValidationAttribute ValidationResult",
                "Microsoft.AspNetCore.Mvc Controller ControllerBase IActionResult BindAttribute HttpPostAttribute"
                        + " HttpGetAttribute FromQueryAttribute AcceptVerbsAttribute ActionNameAttribute"
                        + " AutoValidateAntiforgeryTokenAttribute FromBodyAttribute IValueProvider"
                        + " IgnoreAntiforgeryTokenAttribute ModelBinderAttribute MvcJsonOptions NonActionAttribute"
                        + " ValidateAntiForgeryTokenAttribute",
                "Microsoft.AspNet.SignalR ConnectionConfiguration HubConfiguration",
                "Microsoft.AspNetCore.Http IFormFile",
                "Microsoft.AspNetCore.Mvc.ModelBinding BindNeverAttribute BindRequiredAttribute",
                "Microsoft.EntityFrameworkCore DbContext DbSet RelationalDatabaseFacadeExtensions"
                        + " RelationalQueryableExtensions",
                "Microsoft.VisualBasic.CompilerServices DesignerGeneratedAttribute",
                "Microsoft.Web.WebSockets WebSocketExtensions",
                "Microsoft.WindowsAzure.Storage.Table TableEntity",
                "System.CodeDom.Compiler GeneratedCodeAttribute",
                "System.Data.Entity DbContext IDbSet",
                "System.Data.Entity.Core.Objects.DataClasses EdmScalarPropertyAttribute EntityObject"
                        + " IEntityWithRelationships",
                "System.Data.Entity.Migrations.Infrastructure IMigrationMetadata",
                "System.Data.Linq.Mapping ColumnAttribute",
                "System.Data.Objects.DataClasses EdmScalarPropertyAttribute EntityObject IEntityWithRelationships",
                "System.DirectoryServices.ActiveDirectory DirectoryContext",
                "System.IO.Ports SerialPort",
                "System.Messaging HashAlgorithm",
                "System.Net.Security RemoteCertificateValidationCallback",
                "System.Runtime.CompilerServices CompilerGeneratedAttribute",
                "System.Runtime.InteropServices DllImportAttribute Marshal",
                "System.Runtime.Serialization DataContractResolver DataContractSerializer DataMemberAttribute"
                        + " IDeserializationCallback ISerializable ISerializationSurrogate ISurrogateSelector"
                        + " IgnoreDataMemberAttribute OnDeserializedAttribute OnDeserializingAttribute"
                        + " SerializationInfo StreamingContext",
                "System.Security.Authentication SslProtocols",
                "System.Security.Cryptography.Xml EncryptedXml EncryptionMethod SignedInfo",
                "System.Security.Permissions SecurityAction SecurityAttribute CodeAccessSecurityAttribute"
                        + " FileIOPermissionAttribute SecurityPermissionAttribute",
                "System.ServiceModel BasicHttpSecurity ClientBase HttpClientCredentialType HttpTransportSecurity"
                        + " MessageCredentialType MessageSecurityOverHttp MessageSecurityOverTcp NetMsmqSecurity"
                        + " ServiceContractAttribute TcpClientCredentialType TcpTransportSecurity WSHttpSecurity"
                        + " NetTcpBinding NetTcpSecurity BasicHttpSecurityMode SecurityMode NetMsmqSecurityMode",
                "System.ServiceModel.Description PrincipalPermissionMode ServiceAuthorizationBehavior",
                "System.ServiceModel.DomainServices.Server ExcludeAttribute",
                "System.Text.Json.Serialization JsonIgnoreAttribute",
                "System.Threading.Tasks Task",
                "System.Web.Http ApiController FromBodyAttribute FromUriAttribute",
                "System.Web.Http.ModelBinding ModelStateDictionary",
                "System.Web.ModelBinding BindNeverAttribute BindRequiredAttribute CookieValueProvider"
                        + " FormValueProvider QueryStringValueProvider",
                "System.Web.Profile ProfileBase",
                "System.Web.Services WebMethodAttribute WebService",
                "System.Web.SessionState HttpSessionState",
                "System.Web.UI.DataVisualization.Charting Chart ImageStorageMode",
                "System.Web.UI.WebControls ModelMethodContext", "Windows.Storage ApplicationData StorageFolder",
                "System.Net.Mail SmtpClient MailMessage", "System.Security SecureString",
                "System.Security.Principal WindowsIdentity WindowsImpersonationContext", "Owin IAppBuilder OwinExtensions CorsExtensions",
                "System.Data.OleDb OleDbConnection OleDbCommand OleDbDataReader",
                "System.Data.Odbc OdbcConnection OdbcCommand OdbcDataReader",
                "System.Data.Common DbProviderFactory DbProviderFactories DbConnection DbCommand DbDataReader",
                "ADODB Connection Recordset", "System.Net.Sockets TcpClient UdpClient Socket",
                "System.Drawing Bitmap Font Pen SolidBrush Icon", "Microsoft.Win32.SafeHandles SafeFileHandle SafeWaitHandle",
                "Newtonsoft.Json JsonConvert JsonSerializerSettings TypeNameHandling JsonIgnoreAttribute"};
        for (String e : f) {
            List<String> words = Arrays.asList(e.split(" "));
            FRAMEWORK.put(words.get(0), words.subList(1, words.size()));
        }
        String[] v = {"System DateTime Guid Boolean DateTimeOffset Decimal Double Int16 Int32 Int64 Nullable SByte Single"
                + " UInt16 UInt32 UInt64 IntPtr TimeSpan Nullable@1",
                "System.Runtime.Serialization StreamingContext", "System.Security.Cryptography HashAlgorithmName"};
        String[] en = {"System.ComponentModel.DataAnnotations DataType", "System.Data CommandType ConnectionState",
                "System.DirectoryServices AuthenticationTypes", "System.Messaging HashAlgorithm",
                "System.Security.Authentication SslProtocols", "System.Security.Cryptography CipherMode",
                "System.Security.Permissions SecurityAction", "System.Text.RegularExpressions RegexOptions",
                "System.ServiceModel HttpClientCredentialType MessageCredentialType TcpClientCredentialType"
                        + " BasicHttpSecurityMode SecurityMode NetMsmqSecurityMode",
                "System.ServiceModel.Description PrincipalPermissionMode", "System.Web.Mvc HttpVerbs",
                "System.Web.UI.DataVisualization.Charting ImageStorageMode", "System.Xml DtdProcessing ValidationType",
                "Newtonsoft.Json TypeNameHandling"};
        for (String e : v) {
            List<String> words = Arrays.asList(e.split(" "));
            words.subList(1, words.size()).forEach(t -> VALUE_TYPES.add(words.get(0) + "." + t));
        }
        for (String e : en) {
            List<String> words = Arrays.asList(e.split(" "));
            words.subList(1, words.size()).forEach(t -> ENUM_TYPES.add(words.get(0) + "." + t));
        }
        VALUE_TYPES.addAll(ENUM_TYPES);
        // namespace, base, the classes deriving from it
        String[] b = {"System ValueType Enum", "System.Web.Mvc ControllerBase Controller",
                "Microsoft.AspNetCore.Mvc ControllerBase Controller",
                "System.ComponentModel.DataAnnotations ValidationAttribute RequiredAttribute",
                "System.Security.Permissions SecurityAttribute CodeAccessSecurityAttribute",
                "System.Security.Permissions CodeAccessSecurityAttribute FileIOPermissionAttribute SecurityPermissionAttribute",
                "System.Security.Cryptography HashAlgorithm KeyedHashAlgorithm", "System.Security.Cryptography KeyedHashAlgorithm HMAC",
                "System.Security.Cryptography HMAC HMACMD5 HMACSHA1 HMACSHA256 HMACSHA384 HMACSHA512"};
        for (String e : b) {
            List<String> words = Arrays.asList(e.split(" "));
            words.subList(2, words.size()).forEach(t -> BASES.put(words.get(0) + "." + t, words.get(0) + "." + words.get(1)));
        }
        ENUMS.put("System.Xml.DtdProcessing", Arrays.asList("Prohibit", "Ignore", "Parse"));
        // the type, its members, their value type
        String[] mt = {"System.Web.HttpRequest get_ServerVariables get_QueryString"
                + " System.Collections.Specialized.NameValueCollection",
                "System.Text.RegularExpressions.Regex InfiniteMatchTimeout System.TimeSpan",
                "System.Web.Mvc.Controller Json System.Web.Mvc.JsonResult",
                "System.Web.HttpContext get_Current System.Web.HttpContext",
                "System.Web.HttpContext get_Response System.Web.HttpResponse",
                "System.Web.HttpResponse get_Headers System.Collections.Specialized.NameValueCollection",
                "System.Web.HttpContext get_Request System.Web.HttpRequest",
                "System.Web.UI.Page get_Session System.Web.SessionState.HttpSessionState",
                "System.Web.UI.Page get_Request System.Web.HttpRequest",
                "System.Web.Http.ApiController get_ModelState System.Web.Http.ModelBinding.ModelStateDictionary",
                "Windows.Storage.ApplicationData get_Current Windows.Storage.ApplicationData",
                "System.ServiceModel.NetTcpBinding get_Security System.ServiceModel.NetTcpSecurity",
                "System.ServiceModel.NetTcpSecurity get_Message System.ServiceModel.MessageSecurityOverTcp",
                "System.Text.Encoding get_ASCII get_BigEndianUnicode get_Default get_Unicode get_UTF32 get_UTF7 get_UTF8"
                        + " System.Text.Encoding",
                "System.Security.Cryptography.Xml.EncryptedXml XmlEncRSA15Url XmlEncRSAOAEPUrl System.String",
                "Microsoft.AspNetCore.Mvc.ControllerBase TryUpdateModelAsync System.Threading.Tasks.Task"};
        for (String e : mt) {
            String[] w = e.split(" ");
            for (int i = 1; i < w.length - 1; i++) {
                MEMBERS.put(w[0] + "." + w[i], w[w.length - 1]);
            }
        }
        String[] ext = {"Owin.OwinExtensions Owin.IAppBuilder MapSignalR RunSignalR", "Owin.CorsExtensions Owin.IAppBuilder UseCors"};
        for (String e : ext) {
            String[] w = e.split(" ");
            for (int i = 2; i < w.length; i++) {
                EXTENSIONS.put(w[1] + "." + w[i], w[0]);
            }
        }
        // && and || get the same AND and OR as & and |, so the beans do not record the short
        // circuit by which C# skips the right side.
        String[] ops = ("+ ADD - SUBTRACT * MULTIPLY / DIVIDE % MOD & AND | OR ^ XOR << LSHIFT >> RSHIFT == EQUAL"
                + " != NOT_EQUAL < LESS_THAN > GREATER_THAN <= LESS_THAN_EQUAL >= GREATER_THAN_EQUAL && AND || OR ?? COALESCE")
                .split(" ");
        for (int i = 0; i < ops.length; i += 2) {
            BINARY.put(ops[i], IROperators.valueOf(ops[i + 1]));
        }
        String[] mods = ("public PUBLIC private PRIVATE protected PROTECTED abstract ABSTRACT sealed FINAL readonly FINAL"
                + " const CONST virtual VIRTUAL override VIRTUAL volatile VOLATILE static STATIC").split(" ");
        for (int i = 0; i < mods.length; i += 2) {
            MODIFIERS.put(mods[i], IRModifiers.valueOf(mods[i + 1]));
        }
    }

    /** A static type: full name, primitive type, pointer depth (1 for reference types) and array dimensions. */
    static class T {
        final String name;
        final PrimitiveType prim;
        final int ptr;
        final int dims;

        T(String name, PrimitiveType prim, int ptr, int dims) {
            this.name = name;
            this.prim = prim;
            this.ptr = ptr;
            this.dims = dims;
        }

        /** As it stands in a unique name: "System~String", "?System~Int32" for int[]. */
        String sig() {
            return String.join("", Collections.nCopies(dims, "?")) + name.replace('.', '~');
        }

        JSONObject json() {
            return obj("primitiveType", prim == null ? null : prim.ordinal(), "name", prim == null ? name : null,
                    "pointerDepth", ptr > 0 ? ptr : null, "arrayDimensions", dims > 0 ? dims : null);
        }
    }

    static class MethodInfo {
        String name;
        String uniqueName;
        boolean isStatic;
        List<T> params;
        T ret;
    }

    /** A type the sources declare, with the members that calls and accesses are resolved against. */
    static class ClassInfo {
        String full;
        String ns;
        boolean valueType;
        List<String> bases = new ArrayList<>();
        Map<String, T> fields = new HashMap<>();
        Set<String> staticMembers = new HashSet<>();
        List<MethodInfo> methods = new ArrayList<>();
    }

    static class Unit {
        Path path;
        byte[] src;
        TSTree tree;
        List<String> usings = new ArrayList<>();
    }

    /** An expression's JSON and static type; typeRef marks a name that stands for a type (a static receiver). */
    static class E {
        JSONObject j;
        T t;
        boolean typeRef;

        E(JSONObject j, T t) {
            this.j = j;
            this.t = t;
        }
    }

    private final Map<String, ClassInfo> classes = new LinkedHashMap<>();

    // state while one file is translated
    private Unit unit;
    private String ns = "";
    private ClassInfo cls;
    private TSNode classNode;
    private boolean inStatic;
    private final List<Map<String, T>> scopes = new ArrayList<>();
    private int tmp;
    private int tryCount;
    /** The exception variable of the catch that is being translated, if any. */
    private String caught;
    /**
     * For each enclosing using or try with a finally, innermost last: the block, labelled with the given prefix,
     * that disposes its resources or runs the finally body.
     */
    private final List<Function<String, JSONObject>> usings = new ArrayList<>();
    /** Library classes the file names, by full name, with the members it calls. */
    private final Map<String, ClassInfo> external = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: CSharpFrontEnd <source folder>");
            System.exit(1);
        }
        int written = new CSharpFrontEnd().run(Paths.get(args[0]));
        System.out.println(written + " C# file(s) written");
    }

    /** Writes the trees, index.xml and result/ for every .cs file under root; returns how many were written. */
    public int run(Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(p -> p.toString().endsWith(".cs") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
        TSParser parser = new TSParser();
        parser.setLanguage(new TreeSitterCSharp());
        List<Unit> units = new ArrayList<>();
        for (Path file : files) {
            Unit u = new Unit();
            u.path = file;
            // without a byte-order mark, so that the parser's byte offsets fall on this text
            u.src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "")
                    .getBytes(StandardCharsets.UTF_8);
            u.tree = parser.parseString(null, new String(u.src, StandardCharsets.UTF_8));
            if (u.tree == null || u.tree.getRootNode().hasError()) {
                System.err.println("cannot parse, skipped: " + file);
                continue;
            }
            units.add(u);
        }
        // types first, then their members, so that any file may name what another declares
        for (boolean members : new boolean[]{false, true}) {
            for (Unit u : new ArrayList<>(units)) {
                unit = u;
                try {
                    declare(u.tree.getRootNode(), "", null, members);
                } catch (RuntimeException e) {
                    System.err.println("cannot translate, skipped: " + u.path + ": " + e);
                    units.remove(u);
                }
            }
        }
        List<Path> written = new ArrayList<>();
        for (Unit u : units) {
            unit = u;
            try {
                JSONArray decls = new JSONArray();
                external.clear();
                translate(u.tree.getRootNode(), "", null, decls);
                if (!external.isEmpty()) {
                    decls.add(obj("sourceNoneBean", "sourceNoneBean"));
                    external.values().forEach(ci -> decls.add(libraryClass(ci)));
                }
                JSONObject tree = obj("sourceInfo", si(u.tree.getRootNode()), "decls", decls);
                Files.write(Paths.get(u.path + ".json"), JSON.toJSONString(tree, SerializerFeature.DisableCircularReferenceDetect)
                        .getBytes(StandardCharsets.UTF_8));
                written.add(u.path);
            } catch (RuntimeException e) {
                System.err.println("cannot translate, skipped: " + u.path + ": " + e);
            }
        }
        Files.createDirectories(root.resolve("result"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Files>\n");
        for (int i = 0; i < written.size(); i++) {
            String rel = root.relativize(written.get(i)).toString().replace(File.separatorChar, '/');
            xml.append("  <File index=\"").append(i + 1).append("\" type=\"csharp\" encoding=\"UTF-8\"><![CDATA[")
                    .append(rel).append("]]></File>\n");
        }
        Files.write(root.resolve("index.xml"), xml.append("</Files>\n").toString().getBytes(StandardCharsets.UTF_8));
        return written.size();
    }

    // ---------------------------------------------------------------- tree helpers

    /** A JSON object of the given keys and values, in order, without the null values. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.put((String) kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    /** A bean of the kind its marker key names, with the node's source position. */
    private JSONObject bean(String marker, TSNode n, Object... kv) {
        JSONObject o = obj(marker, marker, "sourceInfo", si(n));
        o.putAll(obj(kv));
        return o;
    }

    private JSONObject si(TSNode n) {
        return obj("lineStart", n.getStartPoint().getRow() + 1, "lineEnd", n.getEndPoint().getRow() + 1,
                "columnStart", n.getStartPoint().getColumn() + 1, "columnEnd", n.getEndPoint().getColumn() + 1);
    }

    private static List<TSNode> named(TSNode n) {
        List<TSNode> l = new ArrayList<>();
        for (int i = 0; i < n.getNamedChildCount(); i++) {
            l.add(n.getNamedChild(i));
        }
        return l;
    }

    private static List<TSNode> named(TSNode n, String type) {
        return named(n).stream().filter(c -> c.getType().equals(type)).collect(Collectors.toList());
    }

    private static TSNode field(TSNode n, String name) {
        TSNode c = n == null ? null : n.getChildByFieldName(name);
        return c == null || c.isNull() ? null : c;
    }

    /** The last child that is named or is "this" or "base" (which the grammar leaves unnamed). */
    private static TSNode last(TSNode n) {
        for (int i = n.getChildCount() - 1; i >= 0; i--) {
            TSNode c = n.getChild(i);
            if (c.isNamed() || c.getType().equals("this") || c.getType().equals("base")) {
                return c;
            }
        }
        return null;
    }

    private String text(TSNode n) {
        return new String(unit.src, n.getStartByte(), n.getEndByte() - n.getStartByte(), StandardCharsets.UTF_8);
    }

    private static boolean isType(TSNode n) {
        return Arrays.asList("class_declaration", "struct_declaration", "interface_declaration", "enum_declaration",
                "record_declaration").contains(n.getType());
    }

    private static String join(String a, String b) {
        return a.isEmpty() ? b : a + "." + b;
    }

    // ---------------------------------------------------------------- declarations

    /**
     * Walks namespaces and types: without members it registers the types and the file's usings, with
     * members their bases, fields, properties and methods.
     */
    private void declare(TSNode n, String namespace, ClassInfo outer, boolean members) {
        for (TSNode c : named(n)) {
            if (c.getType().equals("using_directive") && !members && field(c, "name") == null) {
                unit.usings.add(text(named(c).get(0)));
            } else if (c.getType().equals("namespace_declaration")) {
                declare(field(c, "body"), join(namespace, text(field(c, "name"))), null, members);
            } else if (c.getType().equals("file_scoped_namespace_declaration")) {
                namespace = join(namespace, text(field(c, "name")));
                declare(c, namespace, null, members);
            } else if (isType(c)) {
                String full = outer == null ? join(namespace, text(field(c, "name"))) : outer.full + "$" + text(field(c, "name"));
                if (!members) {
                    ClassInfo ci = new ClassInfo();
                    ci.full = full;
                    ci.ns = namespace;
                    ci.valueType = c.getType().equals("struct_declaration") || c.getType().equals("enum_declaration");
                    classes.put(full, ci);
                } else {
                    ns = namespace;
                    cls = classes.get(full);
                    declareMembers(c, cls);
                }
                if (field(c, "body") != null) {
                    declare(field(c, "body"), namespace, classes.get(full), members);
                }
            }
        }
    }

    private void declareMembers(TSNode c, ClassInfo ci) {
        if (ci.valueType) {
            ci.bases.add(c.getType().equals("enum_declaration") ? "System.Enum" : "System.ValueType");
        }
        for (TSNode b : named(c, "base_list")) {
            named(b).forEach(t -> ci.bases.add(resolve(t).name));
        }
        // Only fields, properties, methods and constructors are declared; an indexer, event,
        // operator or finalizer of a source class gets no MethodInfo here, although C# compiles
        // each of them into methods.
        for (TSNode m : members(c)) {
            boolean st = isStatic(m);
            if (m.getType().equals("field_declaration")) {
                TSNode vd = named(m, "variable_declaration").get(0);
                for (TSNode d : named(vd, "variable_declarator")) {
                    ci.fields.put(text(field(d, "name")), resolve(field(vd, "type")));
                    if (st) {
                        ci.staticMembers.add(text(field(d, "name")));
                    }
                }
            } else if (m.getType().equals("property_declaration")) {
                String name = text(field(m, "name"));
                T type = resolve(field(m, "type"));
                addMethod(ci, "get_" + name, st, new ArrayList<>(), type);
                if (field(m, "accessors") != null && named(field(m, "accessors")).stream().anyMatch(a -> !text(a).startsWith("get"))) {
                    addMethod(ci, "set_" + name, st, new ArrayList<>(Arrays.asList(type)), prim("void"));
                }
                if (st) {
                    ci.staticMembers.add(name);
                }
            } else if (m.getType().equals("method_declaration") || m.getType().equals("constructor_declaration")) {
                List<T> ps = params(m).stream().map(p -> resolve(field(p, "type"))).collect(Collectors.toList());
                boolean ctor = m.getType().equals("constructor_declaration");
                addMethod(ci, ctor ? (st ? "clinit^" : "init^") : text(field(m, "name")), st, ps,
                        ctor ? prim("void") : resolve(field(m, "returns")));
            }
        }
    }

    private static List<TSNode> members(TSNode c) {
        TSNode body = field(c, "body");
        // An enum body yields no members, so the constants of a source enum are never declared as
        // fields, whereas in C# each is a static constant of the enum type.
        return body == null || c.getType().equals("enum_declaration") ? new ArrayList<>() : named(body);
    }

    /** A property without accessor bodies, neither abstract nor an interface's, whose accessors use a field of its name. */
    private boolean isAutoProperty(TSNode m) {
        TSNode acc = field(m, "accessors");
        return acc != null && named(acc).stream().allMatch(a -> field(a, "body") == null) && !modifierWords(m).contains("abstract")
                && !m.getParent().getParent().getType().equals("interface_declaration");
    }

    private MethodInfo addMethod(ClassInfo ci, String name, boolean st, List<T> ps, T ret) {
        MethodInfo mi = new MethodInfo();
        mi.name = name;
        mi.isStatic = st;
        mi.params = ps;
        mi.ret = ret;
        mi.uniqueName = uniqueName(ci.full, name, st, ps);
        ci.methods.add(mi);
        return mi;
    }

    /** "Ns~Cls~~name~Ns~Cls^P1^P2^" for an instance method (the receiver comes first), "Ns~Cls~~name~S~P1^P2^" for a static one. */
    static String uniqueName(String owner, String name, boolean st, List<T> ps) {
        String o = owner.replace('.', '~');
        StringBuilder sb = new StringBuilder(o).append("~~").append(name).append('~').append(st ? "S~" : o + "^");
        ps.forEach(p -> sb.append(p == null ? "System~Object" : p.sig()).append('^'));
        return sb.toString();
    }

    private static List<TSNode> params(TSNode m) {
        TSNode pl = field(m, "parameters");
        return pl == null ? new ArrayList<>() : named(pl, "parameter");
    }

    private Set<String> modifierWords(TSNode m) {
        return named(m, "modifier").stream().map(this::text).collect(Collectors.toSet());
    }

    private boolean isStatic(TSNode m) {
        return modifierWords(m).contains("static") || modifierWords(m).contains("const");
    }

    /**
     * The modifier keywords, with extra; a const is also static, and a class or struct member without an access
     * keyword is private (an explicit interface implementation has none).
     */
    private JSONArray modifiers(TSNode m, IRModifiers... extra) {
        Set<String> words = modifierWords(m);
        Set<IRModifiers> s = words.stream().filter(MODIFIERS::containsKey).map(MODIFIERS::get).collect(Collectors.toSet());
        s.addAll(Arrays.asList(extra));
        if (words.contains("const")) {
            s.add(IRModifiers.STATIC);
        }
        // Only class, struct and record members without an access keyword get PRIVATE; an
        // interface member without one gets no access modifier here, although C# makes it public.
        if (Collections.disjoint(words, Arrays.asList("public", "private", "protected", "internal"))
                && m.getParent().getType().equals("declaration_list")
                && m.getParent().getParent().getType().matches("(class|struct|record)_declaration")
                && named(m, "explicit_interface_specifier").isEmpty()) {
            s.add(IRModifiers.PRIVATE);
        }
        return new JSONArray(s.stream().map(IRModifiers::ordinal).sorted().collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- types

    private static T prim(String keyword) {
        Object[] p = PREDEFINED.get(keyword);
        return new T((String) p[0], (PrimitiveType) p[1], p[1] == null && !keyword.equals("decimal") ? 1 : 0, 0);
    }

    private T named(String full) {
        ClassInfo ci = classes.get(full);
        boolean value = ci != null ? ci.valueType : VALUE_TYPES.contains(full);
        return new T(full, null, value ? 0 : 1, 0);
    }

    /**
     * The type a type node names, resolved against the current namespace, the source types and the
     * usings; a library type is declared for the file.
     */
    private T resolve(TSNode n) {
        if (n == null || n.getType().equals("implicit_type")) {
            return null;
        }
        switch (n.getType()) {
            case "predefined_type":
                return library(prim(text(n)));
            case "array_type":
                T e = resolve(field(n, "type"));
                int rank = 1 + text(field(n, "rank")).replaceAll("[^,]", "").length();
                return e == null ? null : new T(e.name, e.prim, e.ptr, e.dims + rank);
            case "nullable_type":
                // T? of a value type is Nullable<T>; of a reference type, T itself
                T inner = resolve(named(n).get(0));
                return inner != null && inner.ptr == 0 && inner.dims == 0 ? library(named("System.Nullable@1")) : inner;
            case "generic_name":
                // Type arguments are dropped, so List<int> and List<string> resolve to the same
                // List name, which C# treats as distinct types; likewise int? becomes
                // System.Nullable@1 without its int.
                String g = resolveName(text(named(n).get(0)));
                return library(named(g.equals("System.Nullable") ? "System.Nullable@1" : g));
            default:
                return library(named(resolveName(text(n))));
        }
    }

    /** The type, declared for the file, without source, when it is a library class. */
    private T library(T t) {
        if (t != null && t.prim == null && !classes.containsKey(t.name)) {
            external(t.name);
        }
        return t;
    }

    /** Full name for a (possibly qualified) type name, or null when neither the sources nor the table know it. */
    private String lookupType(String name) {
        for (String n = ns; ; n = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : "") {
            if (classes.containsKey(join(n, name))) {
                return join(n, name);
            }
            if (n.isEmpty()) {
                break;
            }
        }
        if (cls != null && classes.containsKey(cls.full + "$" + name)) {
            return cls.full + "$" + name;
        }
        for (String u : unit.usings) {
            if (classes.containsKey(u + "." + name)) {
                return u + "." + name;
            }
        }
        for (String u : unit.usings) {
            if (FRAMEWORK.getOrDefault(u, Collections.emptyList()).contains(name)) {
                return u + "." + name;
            }
        }
        int dot = name.lastIndexOf('.');
        boolean known = dot > 0 && FRAMEWORK.getOrDefault(name.substring(0, dot), Collections.emptyList())
                .contains(name.substring(dot + 1));
        return known ? name : null;
    }

    private String resolveName(String name) {
        String r = lookupType(name);
        return r != null ? r : name;
    }

    // ---------------------------------------------------------------- classes and functions

    private void translate(TSNode n, String namespace, ClassInfo outer, JSONArray decls) {
        for (TSNode c : named(n)) {
            if (c.getType().equals("namespace_declaration")) {
                translate(field(c, "body"), join(namespace, text(field(c, "name"))), null, decls);
            } else if (c.getType().equals("file_scoped_namespace_declaration")) {
                namespace = join(namespace, text(field(c, "name")));
                translate(c, namespace, null, decls);
            } else if (isType(c)) {
                String name = text(field(c, "name"));
                ns = namespace;
                cls = classes.get(outer == null ? join(namespace, name) : outer.full + "$" + name);
                decls.add(classDecl(c, cls, name));
                if (field(c, "body") != null) {
                    translate(field(c, "body"), namespace, cls, decls);
                }
            }
        }
    }

    /**
     * A class with its fields and functions. Field initializers run in the constructors ("init^", and
     * "clinit^" for static ones), in one made for them where the class declares none.
     */
    private JSONObject classDecl(TSNode c, ClassInfo ci, String simple) {
        classNode = c;
        ci.bases.stream().filter(b -> !classes.containsKey(b)).forEach(this::external);
        // the types of its fields and signatures, resolved before this file's declarations were begun
        ci.fields.values().forEach(this::library);
        ci.methods.forEach(m -> {
            m.params.forEach(this::library);
            library(m.ret);
        });
        String local = ci.full.substring(ci.ns.isEmpty() ? 0 : ci.ns.length() + 1);
        IRModifiers[] kind = c.getType().equals("interface_declaration") ? new IRModifiers[]{IRModifiers.INTERFACE}
                : c.getType().equals("enum_declaration") ? new IRModifiers[]{IRModifiers.ENUM} : new IRModifiers[0];
        JSONObject o = bean("classDeclBean", c, "modifiers", modifiers(c, kind),
                "annotations", attributes(c), "name", ci.full, "namespaceName", ci.ns, "namespaceLocalName", local,
                "trueSimpleName", local.equals(simple) ? null : simple,
                "extendsList", ci.bases.stream().map(b -> new T(b, null, 0, 0).json()).collect(Collectors.toList()));
        JSONArray fields = new JSONArray();
        JSONArray funs = new JSONArray();
        List<TSNode> instanceInit = new ArrayList<>();
        List<TSNode> staticInit = new ArrayList<>();
        boolean[] ctors = new boolean[2];
        for (TSNode m : members(c)) {
            boolean st = isStatic(m);
            List<TSNode> inits = st ? staticInit : instanceInit;
            if (m.getType().equals("field_declaration")) {
                for (TSNode d : named(named(m, "variable_declaration").get(0), "variable_declarator")) {
                    String name = text(field(d, "name"));
                    JSONObject f = fieldDecl(m, name, ci.fields.get(name));
                    TSNode init = initializer(d);
                    // Only a const whose initializer is a literal gets a constantValue; one
                    // computed from an expression, such as 1 << 4, is assigned in the static
                    // constructor instead, although C# evaluates consts at compile time and never
                    // assigns them at run time.
                    if (init != null && modifierWords(m).contains("const") && init.getType().endsWith("literal")) {
                        f.put("constantValue", expr(init, new ArrayList<>()).j);
                    } else if (init != null) {
                        inits.add(d);
                    }
                    fields.add(f);
                }
            } else if (m.getType().equals("property_declaration")) {
                String name = text(field(m, "name"));
                TSNode acc = field(m, "accessors");
                for (TSNode a : acc == null ? Arrays.asList(m) : named(acc)) {
                    String fun = (a == m || text(a).startsWith("get") ? "get_" : "set_") + name;
                    MethodInfo mi = ci.methods.stream().filter(x -> x.name.equals(fun)).findFirst().get();
                    JSONObject f = function(a == m ? m : a, m, ci, mi, a == m ? field(m, "value") : field(a, "body"),
                            fun.startsWith("get") ? new ArrayList<>() : Arrays.asList("value"), null);
                    if (isAutoProperty(m)) {
                        // an auto-property's accessors read and write its field, which has the property's name
                        JSONObject at = fieldAccess(a, ci.full, mi.isStatic ? null : var("this~", a), name);
                        f.put("body", blockOf(Arrays.asList(fun.startsWith("get") ? bean("returnStmtBean", a, "expr", at)
                                : assign(at, new E(var("value", a), null), a)), a));
                    }
                    funs.add(f);
                }
                if (isAutoProperty(m)) {
                    JSONObject f = fieldDecl(m, name, resolve(field(m, "type")));
                    f.put("modifiers", modifiers(m, IRModifiers.PROPERTY));
                    fields.add(f);
                    if (field(m, "value") != null) {
                        inits.add(m);
                    }
                }
            } else if (m.getType().equals("method_declaration") || m.getType().equals("constructor_declaration")) {
                boolean ctor = m.getType().equals("constructor_declaration");
                ctors[st ? 1 : 0] |= ctor;
                String name = ctor ? (st ? "clinit^" : "init^") : text(field(m, "name"));
                int count = params(m).size();
                // The first method with this name and parameter count is taken, so two overloads
                // with equal counts are both translated against the first one's MethodInfo, unique
                // name and parameter types; C# tells them apart by their parameter types.
                MethodInfo mi = ci.methods.stream().filter(x -> x.name.equals(name) && x.params.size() == count)
                        .findFirst().get();
                List<String> names = params(m).stream().map(p -> text(field(p, "name"))).collect(Collectors.toList());
                funs.add(function(m, m, ci, mi, field(m, "body"), names, ctor ? inits : null));
            }
        }
        for (int s = 0; s < 2; s++) {
            List<TSNode> inits = s == 1 ? staticInit : instanceInit;
            if (!ctors[s] && !inits.isEmpty()) {
                MethodInfo mi = addMethod(ci, s == 1 ? "clinit^" : "init^", s == 1, new ArrayList<>(), prim("void"));
                funs.add(function(c, null, ci, mi, null, new ArrayList<>(), inits));
            }
        }
        o.put("fieldDecls", fields);
        o.put("funDecls", funs);
        return o;
    }

    /**
     * The library class that full names, made on first use, with its base from BASES (System.Enum for an enum,
     * System.ValueType for another value type), which is declared too.
     */
    private ClassInfo external(String full) {
        if (!external.containsKey(full)) {
            ClassInfo ci = new ClassInfo();
            ci.full = full;
            ci.ns = full.contains(".") ? full.substring(0, full.lastIndexOf('.')) : "";
            external.put(full, ci);
            String base = BASES.getOrDefault(full, ENUM_TYPES.contains(full) ? "System.Enum"
                    : VALUE_TYPES.contains(full) ? "System.ValueType" : null);
            if (base != null) {
                ci.bases.add(base);
                external(base);
            }
        }
        return external.get(full);
    }

    /** A library class with its bases and the members the file calls or reads (an enum's), declared without source or bodies. */
    private JSONObject libraryClass(ClassInfo ci) {
        JSONArray fields = new JSONArray();
        List<String> values = ENUMS.get(ci.full);
        ci.fields.forEach((name, t) -> fields.add(obj("modifiers", new JSONArray(Arrays.asList(IRModifiers.PUBLIC.ordinal(),
                IRModifiers.STATIC.ordinal())), "annotations", new JSONArray(), "type", t.json(), "name", name,
                "constantValue", values == null ? null : obj("intLiteralBean", "intLiteralBean", "value", values.indexOf(name)))));
        JSONArray funs = new JSONArray();
        for (MethodInfo mi : ci.methods) {
            JSONArray params = new JSONArray();
            if (!mi.isStatic) {
                params.add(varDecl(null, "this~", named(ci.full)));
            }
            for (int i = 0; i < mi.params.size(); i++) {
                params.add(varDecl(null, "p" + i, mi.params.get(i)));
            }
            JSONArray mods = new JSONArray(new ArrayList<>(Arrays.asList(IRModifiers.PUBLIC.ordinal())));
            if (mi.isStatic) {
                mods.add(IRModifiers.STATIC.ordinal());
            }
            funs.add(obj("modifiers", mods, "annotations", new JSONArray(),
                    "returnType", (mi.ret == null ? named("System.Object") : mi.ret).json(), "name", mi.name,
                    "namespace", ci.ns, "uniqueName", mi.uniqueName, "params", params));
        }
        JSONArray kind = new JSONArray(new ArrayList<>(Arrays.asList(IRModifiers.PUBLIC.ordinal())));
        if (ENUM_TYPES.contains(ci.full)) {
            kind.add(IRModifiers.ENUM.ordinal());
        }
        return obj("classDeclBean", "classDeclBean", "modifiers", kind,
                "annotations", new JSONArray(), "name", ci.full, "namespaceName", ci.ns,
                "namespaceLocalName", ci.full.substring(ci.ns.isEmpty() ? 0 : ci.ns.length() + 1),
                "extendsList", ci.bases.stream().map(b -> new T(b, null, 0, 0).json()).collect(Collectors.toList()),
                "fieldDecls", fields, "funDecls", funs);
    }

    private JSONObject fieldDecl(TSNode m, String name, T type) {
        return obj("sourceInfo", si(m), "modifiers", modifiers(m), "annotations", attributes(m),
                "type", (type == null ? named("System.Object") : type).json(), "name", name);
    }

    private static TSNode initializer(TSNode declarator) {
        TSNode init = last(declarator);
        return TSNode.eq(init, field(declarator, "name")) ? null : init;
    }

    /**
     * A function: modifiers and attributes come from decl (null for a made constructor), the receiver
     * "this~" is the first parameter of an instance function, and a body is written for a block, an
     * expression or field initializers.
     */
    private JSONObject function(TSNode at, TSNode decl, ClassInfo ci, MethodInfo mi, TSNode body, List<String> paramNames,
                                List<TSNode> inits) {
        JSONArray made = new JSONArray(new ArrayList<>(Arrays.asList(IRModifiers.PUBLIC.ordinal())));
        JSONObject f = obj("sourceInfo", si(at), "modifiers", decl == null ? made : modifiers(decl),
                "annotations", decl == null ? new JSONArray() : attributes(decl),
                "returnType", (mi.ret == null ? named("System.Object") : mi.ret).json(), "name", mi.name,
                "namespace", ci.ns, "uniqueName", mi.uniqueName);
        if (mi.isStatic && !f.getJSONArray("modifiers").contains(IRModifiers.STATIC.ordinal())) {
            f.getJSONArray("modifiers").add(IRModifiers.STATIC.ordinal());
        }
        inStatic = mi.isStatic;
        scopes.clear();
        scopes.add(new HashMap<>());
        usings.clear();
        tmp = 0;
        JSONArray params = new JSONArray();
        if (!mi.isStatic) {
            params.add(varDecl(at, "this~", named(ci.full)));
        }
        for (int i = 0; i < paramNames.size(); i++) {
            scopes.get(0).put(paramNames.get(i), mi.params.get(i));
            JSONObject p = varDecl(at, paramNames.get(i), mi.params.get(i));
            // a declared parameter carries its attributes, as a declaration does
            if (decl != null && i < params(decl).size()) {
                p.put("annotations", attributes(params(decl).get(i)));
            }
            params.add(p);
        }
        f.put("params", params);
        if (body == null && inits == null) {
            return f;
        }
        List<JSONObject> out = new ArrayList<>();
        // The base or this call is written before the field initializers, and every declared
        // constructor gets the initializers; in C# instance field initializers run before the base
        // constructor call, and a constructor that chains to this(...) leaves them to the one it
        // calls.
        for (TSNode c : decl == null ? new ArrayList<TSNode>() : named(decl, "constructor_initializer")) {
            String owner = text(c).replace(":", "").trim().startsWith("base") && !ci.bases.isEmpty() ? ci.bases.get(0) : ci.full;
            out.add(bean("callStmtBean", c, "call", call(c, owner, "init^", new E(var("this~", c), named(owner)),
                    args(named(c).get(0)), false, true, out).j));
        }
        for (TSNode d : inits == null ? new ArrayList<TSNode>() : inits) {
            String name = text(field(d, "name"));
            E value = expr(d.getType().equals("property_declaration") ? field(d, "value") : initializer(d), out);
            out.add(assign(fieldAccess(d, ci.full, mi.isStatic ? null : var("this~", d), name), value, d));
        }
        if (body != null && body.getType().equals("block")) {
            block(body, out);
        } else if (body != null) {
            TSNode e = body.getType().equals("arrow_expression_clause") ? named(body).get(0) : body;
            if (mi.ret != null && mi.ret.prim == PrimitiveType.VOID) {
                exprStatement(e, out);
            } else {
                out.add(bean("returnStmtBean", e, "expr", expr(e, out).j));
            }
        }
        f.put("body", blockOf(out, body != null ? body : at));
        return f;
    }

    private JSONObject varDecl(TSNode n, String name, T type) {
        return obj("sourceInfo", n == null ? null : si(n), "type", (type == null ? named("System.Object") : type).json(), "name", name);
    }

    /**
     * Attributes as the DeclBean annotations: a block that allocates the attribute, and the constructor call on it,
     * cast to the attribute type. Its arguments are the positional ones, then the named ones (Name = value); their
     * names, after none for the receiver, are "value", "value1", ... for the positional ones and Name for the others.
     */
    private JSONArray attributes(TSNode decl) {
        JSONArray a = new JSONArray();
        for (TSNode list : named(decl, "attribute_list")) {
            for (TSNode at : named(list, "attribute")) {
                String name = text(field(at, "name"));
                String full = lookupType(name.endsWith("Attribute") ? name : name + "Attribute");
                full = full != null ? full : resolveName(name);
                List<TSNode> args = new ArrayList<>();
                List<String> argNames = new ArrayList<>(Collections.singletonList(null));
                for (TSNode argList : named(at, "attribute_argument_list")) {
                    for (TSNode x : named(argList, "attribute_argument")) {
                        TSNode e = last(x);
                        boolean set = e.getType().equals("assignment_expression");
                        args.add(set ? field(e, "right") : e);
                        argNames.add(set ? text(field(e, "left")) : args.size() == 1 ? "value" : "value" + (args.size() - 1));
                    }
                }
                List<JSONObject> out = new ArrayList<>();
                E ctor = call(at, full, "init^", allocate(at, named(full), out), args, false, true, out);
                ctor.j.put("typeCast", named(full).json());
                ctor.j.put("argNames", argNames);
                a.add(obj("item1", blockOf(out, at), "item2", ctor.j));
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- statements

    private JSONObject blockOf(List<JSONObject> stmts, TSNode n) {
        return bean("blockBean", n, "statements", new JSONArray(new ArrayList<>(stmts)));
    }

    private void block(TSNode n, List<JSONObject> out) {
        scopes.add(new HashMap<>());
        statements(named(n), out);
        scopes.remove(scopes.size() - 1);
    }

    /** Statements in order; a using declaration has the rest of them as its body. */
    private void statements(List<TSNode> list, List<JSONObject> out) {
        for (int i = 0; i < list.size(); i++) {
            TSNode s = list.get(i);
            List<TSNode> rest = list.subList(i + 1, list.size());
            if (s.getType().equals("local_declaration_statement") && s.getChild(0).getType().matches("using|await")) {
                using(s, named(s, "variable_declaration").get(0), out, body -> statements(rest, body));
                return;
            }
            statement(s, out);
        }
    }

    /** A statement as a block of its own, for the bodies of if, loops and catch. */
    private JSONObject body(TSNode n) {
        List<JSONObject> out = new ArrayList<>();
        scopes.add(new HashMap<>());
        statement(n, out);
        scopes.remove(scopes.size() - 1);
        return out.size() == 1 && out.get(0).containsKey("blockBean") ? out.get(0) : blockOf(out, n);
    }

    private void statement(TSNode n, List<JSONObject> out) {
        switch (n.getType()) {
            case "block":
                List<JSONObject> inner = new ArrayList<>();
                block(n, inner);
                out.add(blockOf(inner, n));
                break;
            case "local_declaration_statement":
                declaration(named(n, "variable_declaration").get(0), out);
                break;
            case "expression_statement":
                exprStatement(named(n).get(0), out);
                break;
            case "if_statement":
                E cond = expr(field(n, "condition"), out);
                TSNode alt = field(n, "alternative");
                out.add(bean("ifElseBean", n, "predicate", cond.j, "ifBody", body(field(n, "consequence")),
                        "elseBody", alt == null ? null : body(alt)));
                break;
            case "do_statement":
                out.add(body(field(n, "body")));
                // fall through: then as a while loop
            case "while_statement":
                E pred = expr(field(n, "condition"), out);
                out.add(bean("whileStmtBean", n, "predicate", pred.j, "body", body(field(n, "body"))));
                break;
            case "for_statement":
                forStatement(n, out);
                break;
            case "foreach_statement":
                foreachStatement(n, out);
                break;
            case "return_statement":
            case "throw_statement":
                // a bare throw; rethrows the exception of the catch it is in
                E value = last(n) != null ? expr(last(n), out) : caught != null && n.getType().equals("throw_statement")
                        ? new E(var(caught, n), null) : null;
                // Only a return gets the inline copy of the dispose or finally block; a throw
                // leaves the try without one, although C# runs finally, and disposes using
                // resources, on either exit.
                if (n.getType().equals("return_statement") && !usings.isEmpty()) {
                    // the value is taken before the resources are disposed
                    value = value == null ? null : location(value, n, out);
                    for (int i = usings.size() - 1; i >= 0; i--) {
                        out.add(usings.get(i).apply("__inline____finally__"));
                    }
                }
                out.add(bean(n.getType().equals("throw_statement") ? "throwStmtBean" : "returnStmtBean", n,
                        "expr", value == null ? null : value.j));
                break;
            case "using_statement":
                scopes.add(new HashMap<>());
                TSNode body = field(n, "body");
                using(n, named(n).get(0), out, b -> statement(body, b));
                scopes.remove(scopes.size() - 1);
                break;
            case "try_statement":
                tryStatement(n, out);
                break;
            case "break_statement":
            case "continue_statement":
            case "goto_statement":
            case "empty_statement":
                // no bean here carries a jump
                break;
            default:
                // switch, lock, labels and the like: what they hold, in order, in a block of their own
                List<JSONObject> stmts = new ArrayList<>();
                scopes.add(new HashMap<>());
                // A switch's sections follow one another here in source order with no test between
                // them, while C# runs only the section whose label matches.
                nested(n, stmts);
                scopes.remove(scopes.size() - 1);
                out.add(blockOf(stmts, n));
                break;
        }
    }

    private void nested(TSNode n, List<JSONObject> out) {
        for (TSNode c : named(n)) {
            if (c.getType().equals("variable_declaration")) {
                declaration(c, out);
            } else if (c.getType().endsWith("statement") || c.getType().equals("block")) {
                statement(c, out);
            } else if (c.getType().endsWith("expression")) {
                exprStatement(c, out);
            } else {
                nested(c, out);
            }
        }
    }

    private void declaration(TSNode vd, List<JSONObject> out) {
        T declared = resolve(field(vd, "type"));
        for (TSNode d : named(vd, "variable_declarator")) {
            if (field(d, "name") == null) {
                // a designation, var (a, b) = ...: each name is declared as var's unknown type, the value assigns none
                for (TSNode n : designated(named(d, "tuple_pattern").get(0))) {
                    out.add(bean("declStatementBean", n, "decl", varDecl(n, text(n), named("System.Object"))));
                    scopes.get(scopes.size() - 1).put(text(n), named("System.Object"));
                }
                expr(last(d), out);
                out.add(bean("noOpStmtBean", d));
                continue;
            }
            String name = text(field(d, "name"));
            List<JSONObject> pre = new ArrayList<>();
            E value = initializer(d) == null ? null : expr(initializer(d), pre);
            T t = declared != null ? declared : value != null && value.t != null ? value.t : named("System.Object");
            if (value != null && value.t == null && value.j.containsKey("funCallBean")) {
                // a library call's value type is known from the variable it declares
                external.values().stream().flatMap(ci -> ci.methods.stream())
                        .filter(m -> m.ret == null && m.uniqueName.equals(value.j.getString("uniqueName"))).forEach(m -> m.ret = t);
            }
            out.add(bean("declStatementBean", d, "decl", varDecl(d, name, t)));
            scopes.get(scopes.size() - 1).put(name, t);
            out.addAll(pre);
            if (value != null) {
                out.add(assign(var(name, d), value, d));
            }
        }
    }

    /** The names a designation such as (a, (b, _)) declares. */
    private static List<TSNode> designated(TSNode n) {
        List<TSNode> l = new ArrayList<>();
        for (TSNode c : named(n)) {
            l.addAll(c.getType().equals("identifier") ? List.of(c) : designated(c));
        }
        return l;
    }

    /** for (init; cond; update) body as { init; while (cond) { body; update } }. */
    private void forStatement(TSNode n, List<JSONObject> out) {
        scopes.add(new HashMap<>());
        List<JSONObject> inner = new ArrayList<>();
        List<JSONObject> updates = new ArrayList<>();
        for (int i = 0; i < n.getChildCount(); i++) {
            TSNode c = n.getChild(i);
            if ("initializer".equals(n.getFieldNameForChild(i)) && c.getType().equals("variable_declaration")) {
                declaration(c, inner);
            } else if ("initializer".equals(n.getFieldNameForChild(i)) || "update".equals(n.getFieldNameForChild(i))) {
                exprStatement(c, "update".equals(n.getFieldNameForChild(i)) ? updates : inner);
            }
        }
        TSNode cond = field(n, "condition");
        JSONObject pred = cond == null ? literal("booleanLiteralBean", true, n) : expr(cond, inner).j;
        JSONObject b = body(field(n, "body"));
        b.getJSONArray("statements").addAll(updates);
        inner.add(bean("whileStmtBean", n, "predicate", pred, "body", b));
        scopes.remove(scopes.size() - 1);
        out.add(blockOf(inner, n));
    }

    /** foreach (T x in c) body: x takes an element of c on each turn of a loop that runs while c is not null. */
    private void foreachStatement(TSNode n, List<JSONObject> out) {
        scopes.add(new HashMap<>());
        List<JSONObject> inner = new ArrayList<>();
        E coll = location(expr(field(n, "right"), inner), n, inner);
        boolean array = coll.t != null && coll.t.dims > 0;
        T t = resolve(field(n, "type"));
        t = t != null ? t : array ? new T(coll.t.name, coll.t.prim, coll.t.ptr, coll.t.dims - 1) : named("System.Object");
        String name = text(field(n, "left"));
        inner.add(bean("declStatementBean", n, "decl", varDecl(field(n, "left"), name, t)));
        scopes.get(scopes.size() - 1).put(name, t);
        // C# takes an enumerator from GetEnumerator and advances it with MoveNext through each
        // element; here neither is called: each turn reads get_Current on the collection itself,
        // or the array at the index ~ZERO, and the loop test is only that the collection is not
        // null.
        JSONObject element = array ? arrayAccess(coll.j, var("~ZERO", n), n)
                : call(n, coll.t == null ? "System.Object" : coll.t.name, "get_Current", coll, new ArrayList<>(), false, false,
                inner).j;
        JSONObject b = body(field(n, "body"));
        b.getJSONArray("statements").add(0, assign(var(name, n), new E(element, t), n));
        JSONObject notNull = op(IROperators.NOT_EQUAL, coll.j, literal("nullLiteralBean", null, n), n);
        inner.add(bean("whileStmtBean", n, "predicate", notNull, "body", b));
        scopes.remove(scopes.size() - 1);
        out.add(blockOf(inner, n));
    }

    /**
     * using (resource) body: the resource, a declaration or an expression, is taken; then the body runs
     * in a block "__try__N" and a block "__finally__N" calls Dispose on each resource, the last first.
     * A return does not pass the finally block, so one in the body disposes them before, in a block
     * "__inline____finally__N".
     */
    private void using(TSNode n, TSNode resource, List<JSONObject> out, Consumer<List<JSONObject>> body) {
        List<E> resources = new ArrayList<>();
        if (resource.getType().equals("variable_declaration")) {
            declaration(resource, out);
            for (TSNode d : named(resource, "variable_declarator")) {
                String name = text(field(d, "name"));
                resources.add(new E(var(name, d), scopeOf(name).get(name)));
            }
        } else {
            resources.add(location(expr(resource, out), resource, out));
        }
        int id = tryCount++;
        usings.add(prefix -> {
            List<JSONObject> stmts = new ArrayList<>();
            for (int i = resources.size() - 1; i >= 0; i--) {
                E r = resources.get(i);
                // Dispose is called unconditionally here; C# calls it only when the resource is
                // not null.
                stmts.add(bean("callStmtBean", n, "call", call(n, r.t == null ? "System.Object" : r.t.name, "Dispose", r,
                        new ArrayList<>(), false, false, stmts).j));
            }
            JSONObject b = blockOf(stmts, n);
            b.put("labels", Arrays.asList(prefix + id));
            return b;
        });
        List<JSONObject> stmts = new ArrayList<>();
        body.accept(stmts);
        JSONObject t = blockOf(stmts, n);
        t.put("labels", Arrays.asList("__try__" + id));
        out.add(t);
        out.add(usings.remove(usings.size() - 1).apply("__finally__"));
    }

    /**
     * try/catch/finally as blocks labelled "__try__N", "__catch__N_i" (its first statement declares the exception) and "__finally__N".
     * As in a using, a return in the try or a catch runs a copy of the finally body before, in a block "__inline____finally__N".
     */
    private void tryStatement(TSNode n, List<JSONObject> out) {
        int id = tryCount++;
        List<TSNode> fin = named(n, "finally_clause");
        if (!fin.isEmpty()) {
            usings.add(prefix -> {
                JSONObject b = blockOf(body(named(fin.get(0)).get(0)).getJSONArray("statements").toJavaList(JSONObject.class),
                        fin.get(0));
                b.put("labels", Arrays.asList(prefix + id));
                return b;
            });
        }
        JSONObject t = body(field(n, "body"));
        t.put("labels", Arrays.asList("__try__" + id));
        out.add(t);
        int i = 0;
        for (TSNode c : named(n, "catch_clause")) {
            List<JSONObject> stmts = new ArrayList<>();
            scopes.add(new HashMap<>());
            String outer = caught;
            caught = null;
            for (TSNode d : named(c, "catch_declaration")) {
                T type = resolve(field(d, "type"));
                String name = field(d, "name") == null ? "~catch~" + id : text(field(d, "name"));
                scopes.get(scopes.size() - 1).put(name, type);
                stmts.add(bean("declStatementBean", d, "decl", varDecl(d, name, type)));
                caught = name;
            }
            // A when filter on the catch is not translated, so the block reads as catching every
            // exception of its type; C# enters it only when the filter is true.
            stmts.addAll(body(field(c, "body")).getJSONArray("statements").toJavaList(JSONObject.class));
            caught = outer;
            JSONObject b = blockOf(stmts, c);
            b.put("labels", Arrays.asList("__catch__" + id + "_" + i++));
            out.add(b);
            scopes.remove(scopes.size() - 1);
        }
        if (!fin.isEmpty()) {
            out.add(usings.remove(usings.size() - 1).apply("__finally__"));
        }
    }

    /** An expression used as a statement: a call becomes a call statement, an assignment its assignments. */
    private void exprStatement(TSNode n, List<JSONObject> out) {
        if (n.getType().equals("await_expression") || n.getType().equals("parenthesized_expression")) {
            exprStatement(named(n).get(0), out);
            return;
        }
        E e = expr(n, out);
        if (!n.getType().endsWith("assignment_expression") && !n.getType().endsWith("unary_expression")
                && e.j.containsKey("funCallBean")) {
            out.add(bean("callStmtBean", n, "call", e.j));
        }
    }

    // ---------------------------------------------------------------- expressions

    private JSONObject var(String name, TSNode n) {
        return bean("varAccessBean", n, "name", name);
    }

    /** Access to a field of owner; instance is null for a static field. */
    private JSONObject fieldAccess(TSNode n, String owner, JSONObject instance, String name) {
        return bean("fieldAccessBean", n, "type", new T(owner, null, 0, 0).json(), "instance", instance, "name", name);
    }

    private JSONObject arrayAccess(JSONObject base, JSONObject index, TSNode n) {
        return bean("arrayAccessBean", n, "bas", base, "index", obj("index", index));
    }

    private JSONObject literal(String marker, Object value, TSNode n) {
        return bean(marker, n, "value", value);
    }

    /** An operator; a unary one has no right side. */
    private JSONObject op(IROperators operator, JSONObject lhs, JSONObject rhs, TSNode n) {
        return bean("opExpBean", n, "operatorIndex", operator.ordinal(), "lhs", lhs, "rhs", rhs);
    }

    /** An assignment; a target that is no location (a tuple, say) leaves only a no-op. */
    private JSONObject assign(JSONObject lhs, E rhs, TSNode n) {
        return isLocation(lhs) ? bean("assignmentStmtBean", n, "lhs", lhs, "rhs", rhs.j) : bean("noOpStmtBean", n);
    }

    private static boolean isLocation(JSONObject e) {
        return e.containsKey("varAccessBean") || e.containsKey("fieldAccessBean") || e.containsKey("arrayAccessBean");
    }

    private E temp(T type, TSNode n, List<JSONObject> out) {
        String name = "~tmp~" + tmp++;
        out.add(bean("declStatementBean", n, "decl", varDecl(n, name, type)));
        return new E(var(name, n), type);
    }

    /** The expression itself when it is a location, else a temporary that holds it. */
    private E location(E e, TSNode n, List<JSONObject> out) {
        if (isLocation(e.j)) {
            return e;
        }
        E t = temp(e.t, n, out);
        out.add(assign(t.j, e, n));
        return t;
    }

    private Map<String, T> scopeOf(String name) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (scopes.get(i).containsKey(name)) {
                return scopes.get(i);
            }
        }
        return null;
    }

    /** The source class that declares a member, searched through the source bases. */
    private ClassInfo owner(String type, String member, boolean method) {
        Set<String> seen = new HashSet<>();
        for (List<String> todo = new ArrayList<>(Arrays.asList(type)); !todo.isEmpty(); ) {
            ClassInfo ci = classes.get(todo.remove(0));
            if (ci == null || !seen.add(ci.full)) {
                continue;
            }
            boolean found = method ? ci.methods.stream().anyMatch(m -> m.name.equals(member)) : ci.fields.containsKey(member)
                    || ci.methods.stream().anyMatch(m -> m.name.equals("get_" + member));
            if (found) {
                return ci;
            }
            todo.addAll(ci.bases);
        }
        return null;
    }

    /** The first base, through the current class's source bases, that no source declares (an interface aside). */
    private String libraryBase() {
        return libraryBase(cls);
    }

    /** The first base, through a source class's source bases, that no source declares (an interface aside). */
    private String libraryBase(ClassInfo from) {
        for (ClassInfo ci = from; ci != null && !ci.bases.isEmpty(); ci = classes.get(ci.bases.get(0))) {
            String base = ci.bases.get(0);
            if (!classes.containsKey(base)) {
                return base.matches("(.*\\.)?I[A-Z].*") ? null : base;
            }
        }
        return null;
    }

    private E self(TSNode n) {
        return new E(var("this~", n), named(cls.full));
    }

    E expr(TSNode n, List<JSONObject> out) {
        String s = text(n);
        switch (n.getType()) {
            case "parenthesized_expression":
            case "await_expression":
            case "checked_expression":
                return expr(named(n).get(0), out);
            case "integer_literal":
                // Suffixes only widen the type to long: 5u gives int here, and 0xFFFFFFFF, which
                // does not fit an int, gives long, where C# types both as uint. A binary literal
                // such as 0b101 reaches Long.parseLong, which throws, and run then skips the whole
                // file.
                String digits = s.replace("_", "").toLowerCase().replaceAll("[ul]+$", "");
                long v = digits.startsWith("0x") ? Long.parseUnsignedLong(digits.substring(2), 16) : Long.parseLong(digits);
                return v != (int) v || s.toLowerCase().endsWith("l") ? new E(literal("longLiteralBean", v, n), prim("long"))
                        : new E(literal("intLiteralBean", (int) v, n), prim("int"));
            case "real_literal":
                String real = s.replace("_", "").toLowerCase();
                // A decimal literal such as 1.5m becomes a double literal of type double; C# types
                // it decimal.
                return real.endsWith("f") ? new E(literal("floatLiteralBean", Float.parseFloat(real.replace("f", "")), n), prim("float"))
                        : new E(literal("doubleLiteralBean", Double.parseDouble(real.replaceAll("[dm]$", "")), n), prim("double"));
            case "boolean_literal":
                return new E(literal("booleanLiteralBean", s.equals("true"), n), prim("bool"));
            case "null_literal":
                return new E(literal("nullLiteralBean", null, n), null);
            case "character_literal":
                return new E(literal("charLiteralBean", unescape(s.substring(1, s.length() - 1)), n), prim("char"));
            case "string_literal":
                return new E(literal("stringLiteralBean", unescape(s.substring(1, s.length() - 1)), n), prim("string"));
            case "verbatim_string_literal":
                return new E(literal("stringLiteralBean", s.substring(2, s.length() - 1).replace("\"\"", "\""), n), prim("string"));
            case "interpolated_string_expression":
                return interpolated(n, out);
            case "this":
                return self(n);
            case "base":
                return new E(var("this~", n), cls.bases.isEmpty() ? null : named(cls.bases.get(0)));
            case "identifier":
            case "generic_name":
                return identifier(n.getType().equals("identifier") ? n : named(n).get(0));
            case "qualified_name":
            case "member_access_expression":
                return memberAccess(n, out);
            case "conditional_access_expression":
                E target = expr(field(n, "condition"), out);
                TSNode binding = last(n);
                // The member is read unconditionally; C# gives null without reading it when the
                // target is null.
                return binding.getType().equals("member_binding_expression") ? member(n, target.t == null ? "System.Object"
                        : target.t.name, target, text(field(binding, "name")), out) : target;
            case "predefined_type":
                E keyword = new E(var(s, n), prim(s));
                keyword.typeRef = true;
                return keyword;
            case "invocation_expression":
                return invocation(n, out);
            case "object_creation_expression":
                return creation(n, out);
            case "array_creation_expression":
            case "implicit_array_creation_expression":
            case "initializer_expression":
                return arrayCreation(n, out);
            case "element_access_expression":
                E base = expr(field(n, "expression"), out);
                List<TSNode> index = args(field(n, "subscript"));
                if (base.t != null && base.t.dims > 0) {
                    // Only the first index is used and one dimension removed: for a rank-2 array,
                    // whose dims here is 2, a[i, j] is typed as a one-dimensional array, while C#
                    // gives the element type.
                    T element = new T(base.t.name, base.t.prim, base.t.ptr, base.t.dims - 1);
                    return new E(arrayAccess(location(base, n, out).j, expr(index.get(0), out).j, n), element);
                }
                // an indexer on anything but an array is its get_Item
                return call(n, base.t == null ? "System.Object" : base.t.name, "get_Item", base, index, false, false, out);
            case "assignment_expression":
                return assignment(n, out);
            case "binary_expression":
                E l = expr(field(n, "left"), out);
                E r = expr(field(n, "right"), out);
                IROperators o = BINARY.get(text(field(n, "operator")));
                boolean string = l.t != null && "System.String".equals(l.t.name) || r.t != null && "System.String".equals(r.t.name);
                T type = o.ordinal() >= IROperators.EQUAL.ordinal() && o.ordinal() <= IROperators.GREATER_THAN_EQUAL.ordinal()
                        || s.contains("&&") || s.contains("||") ? prim("bool") : string ? prim("string") : l.t;
                return new E(op(o, l.j, r.j, n), type);
            case "prefix_unary_expression":
            case "postfix_unary_expression":
                return unary(n, out);
            case "cast_expression":
            case "as_expression":
                boolean cast = n.getType().equals("cast_expression");
                E value = expr(field(n, cast ? "value" : "left"), out);
                T to = resolve(field(n, cast ? "type" : "right"));
                // x as T is the AS operator, its right side a null of no type
                JSONObject j = cast ? value.j : op(IROperators.AS, value.j, literal("nullLiteralBean", null, n), n);
                j.put("typeCast", to == null ? null : to.json());
                return new E(j, to);
            case "conditional_expression":
                E c = expr(field(n, "condition"), out);
                List<JSONObject> a = new ArrayList<>();
                List<JSONObject> b = new ArrayList<>();
                E x = expr(field(n, "consequence"), a);
                E y = expr(field(n, "alternative"), b);
                E t = temp(x.t != null ? x.t : y.t, n, out);
                a.add(assign(t.j, x, n));
                b.add(assign(t.j, y, n));
                out.add(bean("ifElseBean", n, "predicate", c.j, "ifBody", blockOf(a, n), "elseBody", blockOf(b, n)));
                return t;
            case "is_expression":
            case "is_pattern_expression":
                // nothing in the beans holds the test, but the type it names is declared as the file's others are
                TSNode p = field(n, n.getType().equals("is_expression") ? "right" : "pattern");
                boolean constant = p.getType().equals("constant_pattern");
                TSNode tested = constant ? named(p).get(0) : p.getType().endsWith("_pattern") ? field(p, "type") : p;
                if (!constant || lookupType(text(tested).replaceAll("<.*", "")) != null) {
                    resolve(tested);
                }
                return new E(literal("nullLiteralBean", null, n), null);
            default:
                // lambdas, queries, typeof and the like: nothing in the beans holds them
                return new E(literal("nullLiteralBean", null, n), null);
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                int k = "ntr0".indexOf(c);
                if (c == 'u' && i + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
                c = k >= 0 ? "\n\t\r\0".charAt(k) : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** $"a{x}b" as "a" + x + "b". */
    private E interpolated(TSNode n, List<JSONObject> out) {
        JSONObject acc = null;
        for (TSNode c : named(n)) {
            JSONObject part = null;
            if (c.getType().equals("string_content")) {
                part = literal("stringLiteralBean", unescape(text(c)), c);
            } else if (c.getType().equals("interpolation")) {
                // Only the first named child that is not a brace, the expression, is kept, so an
                // alignment or format such as {x,5:N2} is not applied as C# would apply it.
                part = expr(named(c).stream().filter(x -> !x.getType().equals("interpolation_brace")).findFirst().get(), out).j;
            }
            acc = part == null ? acc : acc == null ? part : op(IROperators.ADD, acc, part, n);
        }
        return new E(acc == null ? literal("stringLiteralBean", "", n) : acc, prim("string"));
    }

    /** A simple name: a local or parameter, a member (a method group too) of this class or of its library base, or a type. */
    private E identifier(TSNode n) {
        String name = text(n);
        if (scopeOf(name) != null) {
            return new E(var(name, n), scopeOf(name).get(name));
        }
        ClassInfo o = cls == null ? null : owner(cls.full, name, false);
        if (o != null) {
            return member(n, o.full, o.staticMembers.contains(name) ? null : self(n), name, new ArrayList<>());
        }
        ClassInfo g = cls == null ? null : owner(cls.full, name, true);
        if (g != null) {
            // a method group: the call of the method (this~ its receiver), which the engine follows to its declaration
            MethodInfo mi = g.methods.stream().filter(m -> m.name.equals(name)).findFirst().get();
            JSONArray arglist = new JSONArray();
            if (!mi.isStatic) {
                arglist.add(self(n).j);
            }
            return new E(bean("funCallBean", n, "uniqueName", mi.uniqueName, "nonvirtual", mi.isStatic, "arglist", arglist), null);
        }
        String lib = libraryBase();
        if (lib != null && lookupType(name) == null && !isNamespace(name) && !inStatic) {
            return member(n, lib, self(n), name, new ArrayList<>());
        }
        // an unknown lower-case name is taken for a variable, anything else for a type
        E t = new E(var(name, n), null);
        t.typeRef = lookupType(name) != null || Character.isUpperCase(name.charAt(0));
        t.t = t.typeRef ? named(resolveName(name)) : null;
        return t;
    }

    /** Whether a known namespace is, or starts with, the dotted name. */
    private boolean isNamespace(String name) {
        return Stream.concat(FRAMEWORK.keySet().stream(), classes.values().stream().map(ci -> ci.ns))
                .anyMatch(x -> x.equals(name) || x.startsWith(name + "."));
    }

    /** a.b: a part of a qualified type name, a static member of a type, or a member of an object. */
    private E memberAccess(TSNode n, List<JSONObject> out) {
        E recv = expr(field(n, n.getType().equals("qualified_name") ? "qualifier" : "expression"), out);
        String name = text(field(n, "name")).replaceAll("<.*", "");
        if (recv.typeRef) {
            String full = lookupType(recv.t.name + "." + name);
            if (full != null || isNamespace(recv.t.name + "." + name)) {
                E t = new E(var(recv.t.name + "." + name, n), named(full != null ? full : recv.t.name + "." + name));
                t.typeRef = true;
                return t;
            }
        }
        return member(n, recv.t == null ? "System.Object" : recv.t.name, recv.typeRef ? null : recv, name, out);
    }

    /**
     * A field of a source class, a known static framework field or a member of a framework enum (a
     * field its library class declares) is a field access; any other member is read through its getter.
     */
    private E member(TSNode n, String type, E recv, String name, List<JSONObject> out) {
        if (recv == null && ENUM_TYPES.contains(type)) {
            external(type).fields.put(name, named(type));
            return new E(fieldAccess(n, type, null, name), named(type));
        }
        if (recv == null && MEMBERS.containsKey(type + "." + name)) {
            external(type).fields.put(name, named(MEMBERS.get(type + "." + name)));
            return new E(fieldAccess(n, type, null, name), named(MEMBERS.get(type + "." + name)));
        }
        ClassInfo o = owner(type, name, false);
        if (o != null && o.fields.containsKey(name)) {
            return new E(fieldAccess(n, o.full, recv == null ? null : recv.j, name), o.fields.get(name));
        }
        if (recv != null && recv.t != null && recv.t.dims > 0 && name.equals("Length")) {
            return new E(op(IROperators.ARRAYLEN, recv.j, null, n), prim("int"));
        }
        // Any other member, including a library class's field, is read through a get_ call, so
        // Int32.MaxValue becomes a static call of get_MaxValue, where C# reads the field directly.
        return call(n, o != null ? o.full : type, "get_" + name, recv, new ArrayList<>(), recv == null, false, out);
    }

    private List<TSNode> args(TSNode argumentList) {
        return argumentList == null ? new ArrayList<>()
                : named(argumentList, "argument").stream().map(CSharpFrontEnd::last).collect(Collectors.toList());
    }

    private E invocation(TSNode n, List<JSONObject> out) {
        TSNode fn = field(n, "function");
        List<TSNode> args = args(field(n, "arguments"));
        // As with a?.b, a?.M() is called unconditionally, where C# skips the call on a null
        // receiver.
        boolean conditional = fn.getType().equals("conditional_access_expression");
        if (fn.getType().equals("member_access_expression") || conditional) {
            TSNode left = field(fn, conditional ? "condition" : "expression");
            E recv = expr(left, out);
            String name = text(field(conditional ? last(fn) : fn, "name")).replaceAll("<.*", "");
            String ext = recv.typeRef || recv.t == null ? null : EXTENSIONS.get(recv.t.name + "." + name);
            if (ext != null) {
                // an extension method: a static call on its class, the receiver its first argument
                return call(n, ext, name, recv, args, true, false, out);
            }
            return call(n, recv.t == null ? "System.Object" : recv.t.name, name, recv.typeRef ? null : recv, args,
                    recv.typeRef, left.getType().equals("base"), out);
        }
        String name = text(fn.getType().equals("generic_name") ? named(fn).get(0) : fn);
        if (scopeOf(name) != null) {
            // a delegate held in a variable is called through it
            JSONArray arglist = new JSONArray();
            args.forEach(a -> arglist.add(expr(a, out).j));
            return new E(bean("funCallBean", n, "pointer", var(name, fn), "arglist", arglist), null);
        }
        ClassInfo o = owner(cls.full, name, true);
        boolean st = o == null ? inStatic : o.methods.stream().filter(m -> m.name.equals(name)).allMatch(m -> m.isStatic);
        String lib = libraryBase();
        return call(n, o != null ? o.full : lib != null ? lib : cls.full, name, st ? null : self(n), args, st, false, out);
    }

    private E call(TSNode n, String type, String name, E recv, List<TSNode> argNodes, boolean st, boolean nonvirtual,
                   List<JSONObject> out) {
        return call(n, type, name, recv, argNodes, null, st, nonvirtual, out);
    }

    /**
     * A call of name on type, the receiver (if any) first among its arguments and the value (if any)
     * last. The unique name is the source method's of that name and argument count, else it is made
     * from the type and the arguments' types. A method that no source class of the type's hierarchy declares
     * goes to the library class it is inherited from (declaring), and is noted for the file's library
     * declarations there, unless the type is System.Object, which also stands for an unknown one.
     */
    private E call(TSNode n, String type, String name, E recv, List<TSNode> argNodes, E value, boolean st,
                   boolean nonvirtual, List<JSONObject> out) {
        JSONArray arglist = new JSONArray();
        List<T> types = new ArrayList<>();
        if (recv != null) {
            arglist.add(recv.j);
            if (st) {
                // a static call with a receiver is an extension method's, whose first parameter it is
                types.add(recv.t);
            }
        }
        for (TSNode a : argNodes) {
            E e = expr(a, out);
            arglist.add(e.j);
            types.add(e.t);
        }
        if (value != null) {
            arglist.add(value.j);
            types.add(value.t);
        }
        ClassInfo o = owner(type, name, true);
        // A call that leaves out optional arguments or passes a params list has a different count
        // from the declaration and finds no MethodInfo; its unique name is then made from the
        // argument types, whereas C# binds it to the declared method and fills in the defaults.
        MethodInfo mi = o == null ? null : o.methods.stream().filter(m -> m.name.equals(name) && m.params.size() == types.size())
                .findFirst().orElse(null);
        // a method that no source class of the receiver's hierarchy declares is inherited from a library class
        String at = o == null && !name.endsWith("^") ? declaring(type, name) : type;
        if (mi == null && !classes.containsKey(at) && !(at.equals("System.Object") && at.equals(type))) {
            ClassInfo lib = external(at);
            String unique = uniqueName(at, name, st, types);
            mi = lib.methods.stream().filter(m -> m.uniqueName.equals(unique)).findFirst().orElseGet(() -> addMethod(lib, name,
                    st, types, name.equals("init^") || name.startsWith("set_") ? prim("void")
                            : MEMBERS.containsKey(at + "." + name) ? named(MEMBERS.get(at + "." + name)) : null));
        }
        return new E(bean("funCallBean", n, "uniqueName", mi != null ? mi.uniqueName : uniqueName(at, name, st, types),
                "nonvirtual", st || nonvirtual, "arglist", arglist), mi != null ? mi.ret : null);
    }

    /**
     * The library class that declares a method of type that no source class declares: for a source class its
     * library base (System.Object at the end), and from there the first of its BASES that MEMBERS names it on.
     */
    private String declaring(String type, String name) {
        String base = classes.containsKey(type) ? libraryBase(classes.get(type)) : type;
        String lib = base != null ? base : "System.Object";
        for (String b = lib; b != null; b = BASES.get(b)) {
            if (MEMBERS.containsKey(b + "." + name)) {
                return b;
            }
        }
        return lib;
    }

    /** A call with one more argument, the value, at its end: a setter or an Add. */
    private JSONObject callWith(TSNode n, String type, String name, E recv, E value, List<JSONObject> out) {
        return bean("callStmtBean", n, "call", call(n, type, name, recv, new ArrayList<>(), value, recv == null, false, out).j);
    }

    /** A temporary that holds a new object of the type; the caller calls its constructor. */
    private E allocate(TSNode n, T type, List<JSONObject> out) {
        E t = temp(type, n, out);
        out.add(assign(t.j, new E(bean("allocationBean", n, "type", new T(type.name, type.prim, 0, 0).json(),
                "dimensions", new JSONArray()), type), n));
        return t;
    }

    /** new T(args) { X = v, ... } as the allocation, the constructor call, then the initializer's stores or Adds. */
    private E creation(TSNode n, List<JSONObject> out) {
        T type = field(n, "type") == null ? named("System.Object") : resolve(field(n, "type"));
        E obj = allocate(n, type, out);
        out.add(bean("callStmtBean", n, "call", call(n, type.name, "init^", obj, args(field(n, "arguments")), false, true, out).j));
        for (TSNode a : field(n, "initializer") == null ? new ArrayList<TSNode>() : named(field(n, "initializer"))) {
            if (a.getType().equals("assignment_expression")) {
                out.add(store(field(a, "left"), type.name, obj, expr(field(a, "right"), out), out));
            } else {
                // An element written { k, v } is passed to Add as one array of its parts, through
                // __array_init; C# calls Add(k, v) with two arguments.
                out.add(callWith(a, type.name, "Add", obj, expr(a, out), out));
            }
        }
        return obj;
    }

    /**
     * new T[n]: the allocation with its sizes. new T[] { a, b }, new[] { a, b } and { a, b }: the builtin
     * __array_init(a, b), whose value is the array of its arguments.
     */
    private E arrayCreation(TSNode n, List<JSONObject> out) {
        T type = resolve(field(n, "type"));
        List<TSNode> init = n.getType().equals("initializer_expression") ? Arrays.asList(n) : named(n, "initializer_expression");
        if (!init.isEmpty()) {
            JSONArray elements = new JSONArray();
            named(init.get(0)).forEach(e -> elements.add(expr(e, out).j));
            return new E(bean("funCallBean", n, "uniqueName", "__array_init", "nonvirtual", true, "arglist", elements), type);
        }
        JSONArray dims = new JSONArray();
        TSNode rank = field(field(n, "type"), "rank");
        for (TSNode d : rank == null ? new ArrayList<TSNode>() : named(rank)) {
            dims.add(obj("index", expr(d, out).j));
        }
        E t = temp(type, n, out);
        out.add(assign(t.j, new E(bean("allocationBean", n, "type", type.json(), "dimensions", dims), type), n));
        return t;
    }

    /** ++ and -- store the changed value; !, ~ and - are operators on the operand. */
    private E unary(TSNode n, List<JSONObject> out) {
        TSNode operand = named(n).get(0);
        String o = text(n).replace(text(operand), "").trim();
        if (o.equals("++") || o.equals("--")) {
            E target = expr(operand, out);
            JSONObject one = literal("intLiteralBean", 1, n);
            out.add(store(operand, null, null, new E(op(o.equals("++") ? IROperators.ADD : IROperators.SUBTRACT, target.j, one, n),
                    target.t), out));
            // The value of x++ is the variable itself, read after the store, so it is the new
            // value; C# gives the old value for x++ and x-- and the new one only for ++x and --x.
            return target;
        }
        E v = expr(operand, out);
        IROperators op = o.equals("!") ? IROperators.NOT : o.equals("~") ? IROperators.BWCOMPLEMENT : o.equals("-")
                ? IROperators.SUBTRACT : null;
        return op == null ? v : new E(op(op, v.j, null, n), op == IROperators.NOT ? prim("bool") : v.t);
    }

    /** x = v and x op= v; the expression's value is the stored value. */
    private E assignment(TSNode n, List<JSONObject> out) {
        TSNode left = field(n, "left");
        String o = text(field(n, "operator"));
        E value = expr(field(n, "right"), out);
        if (o.length() > 1) {
            // For x op= y the right side is translated before the left, and store translates the
            // left's receiver or index a second time; C# evaluates the left's receiver and index
            // once, before y.
            E current = expr(left, out);
            value = new E(op(BINARY.get(o.substring(0, o.length() - 1)), current.j, value.j, n), current.t);
        }
        out.add(store(left, null, null, value, out));
        return value;
    }

    /**
     * Stores a value into what left names; type and recv, when given, are the object that left is a
     * member of. A property or indexer is written through its setter, anything else by assignment.
     */
    private JSONObject store(TSNode left, String type, E recv, E value, List<JSONObject> out) {
        String name = text(left);
        if (left.getType().equals("member_access_expression")) {
            recv = expr(field(left, "expression"), out);
            type = recv.t == null ? "System.Object" : recv.t.name;
            recv = recv.typeRef ? null : recv;
            name = text(field(left, "name"));
        } else if (type == null && left.getType().equals("identifier") && scopeOf(name) == null) {
            ClassInfo o = owner(cls.full, name, false);
            String lib = libraryBase();
            type = o != null ? o.full : lib;
            recv = type == null || o != null && o.staticMembers.contains(name) ? null : self(left);
        } else if (left.getType().equals("element_access_expression")) {
            E base = expr(field(left, "expression"), out);
            List<TSNode> index = args(field(left, "subscript"));
            if (base.t != null && base.t.dims > 0) {
                return assign(arrayAccess(location(base, left, out).j, expr(index.get(0), out).j, left), value, left);
            }
            E set = call(left, base.t == null ? "System.Object" : base.t.name, "set_Item", base, index, value, false, false, out);
            return bean("callStmtBean", left, "call", set.j);
        }
        if (type == null) {
            return assign(expr(left, out).j, value, left);
        }
        ClassInfo o = owner(type, name, false);
        // a property without a setter is written (in its class's constructor) to its field
        if (o != null && (o.fields.containsKey(name) || owner(type, "set_" + name, true) == null)) {
            return assign(fieldAccess(left, o.full, recv == null ? null : recv.j, name), value, left);
        }
        return callWith(left, o != null ? o.full : type, "set_" + name, recv, value, out);
    }
}
