/*
 * Builds the taint analysis rule library as one lookup table from rule ID to rule object. The
 * single method, load, creates every concrete rule class and puts each into a local list for its
 * kind. The kinds are structural cleanse, entrypoint, sink, source, transfer and write rules, plus
 * function-level cleanse, sink, source and transfer rules. It then copies each list into a HashMap
 * keyed by the rule's getRuleID(). No static state is read or written, so each call returns a new
 * map holding new rule instances. The order in which the lists are copied decides which rule
 * survives when two rules report the same ID, because a later put replaces an earlier one.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.java.taint.impl.cleanse.CleanseFunctionMatch2C7FBF2A9BA847478826FB923548DF43;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatch06C15FB2068541F581D1813E7D134701;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatch0F27E770D3CE4A5DA73E8ADC39ADCE25;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatch2C1FFA80EEC848CEAB65DC2740A0175B;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatch3A71749954794C68BA5AFDAED692DC84;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatch65A81521E4CF4BEFA77B8C21202FFAA7;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatchB50AD1144A974FC38CB0C78D7023591F;
import cn.com.solbevel.java.taint.impl.cleanse.CleanseStructuralMatchF9FD002561914DF4B55DE2944515B499;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch030137EDBFDE42D595BF27127B469E25;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch20E64E951E06496CA55B24C525EFE3DF;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch252348907C734D5FB6F75AEF412C918A;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch6993EF53F00C4378A791117C3E467391;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch6C6D1E4162DD47A59897D1C40B797B99;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch87C9372CA7B9414A8DAEBFBA869E3CC5;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch8D4C9DBF4DB4459CA52E5A71AA4FAB2C;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatch95C9F2C980BF4FF98E70728AE138152F;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatchBA761786FD8A4176970F74476AB4C204;
import cn.com.solbevel.java.taint.impl.entrypoint.EntrypointStructuralMatchD261179FC6C240AAB19C33587510D988;
import cn.com.solbevel.java.taint.impl.sink.SinkFunctionMatch0BEDBE5CA8C5420689445D4D0FD94972;
import cn.com.solbevel.java.taint.impl.sink.SinkFunctionMatchC40AE531BD7C4700B839B2DBDC2E3145;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch08E83F4B378A46FF968F9C7D20A3B533;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch0958AFFC3E00440D85C252A9B77BA8DC;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch134D2857ADBF4BECA383F93E33CB7A11;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch1BF70E7632B547C592DB2AB30A18F207;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch1E3174C6ECCF474FBA922493FD51C45D;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch272CFFC4FABF4568914A49D9819B3049;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch2A40F8EABE1B408B936577C7CC4A7FC4;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch318931F79A6C421185F2EBD4D6FC16DD;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch38A1298C649D42BE8D8CD0FD66649D78;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch47B7A5C528D8423AA9ECC24F5F8AF84D;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch4DAB603D026C45FB80856DC90B895F34;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch50B7C832C0574870B2E5AE0FC8290F5C;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch516660E9DDC640E4AD1ED7B33031AEE8;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch54E4C62D73AB4194A2CA01D5BC7069C4;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch5A84E99581624A26B958BE337E9440EE;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch5B99BCE949594A64AE378A33629A4F9B;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch658C7AD0F9184ED19087A644F724690B;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch70205B3F9DF146A2BDA85A83538A3485;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch77B74D20E7CA48F493B36415CAB28304;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch7D9A52EFC2394026BFDC4BF74F03EFE8;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch81E0E3986B0E42738A7524C9E0877C34;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch878B8C323BE2498B82FCD633A0596308;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch8BC385ED2DF64B1D9E3B4931CDFF5C9A;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch8FA4B5CDBBC94A7DA17B4505B3AFF957;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch9D9DF56C96644ACFB7AFEB92EA1454AC;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatch9EF25CA9A7104510ABA7F36260121C96;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchB278988399CB4401A3A57C1A4A66EA6A;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchCF54281837F84B4F97090D059CF2B8C1;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchCF705171372244618866FCFE448A2EC3;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchDEF7BC2128A74D0ABF0673D2613E1C27;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchE0B4A97F11684CC6A12F0E00CAFC8FA8;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchEC448CD9CA8043B7B3A17FC74CD977B8;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchF26A84215EDC496D861DD096D393B057;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchF7AA4D79C8454513A0BE027045056799;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchFBD6FA5564CB4B77A8DA7B82B10F3EB1;
import cn.com.solbevel.java.taint.impl.sink.SinkStructuralMatchFF81C098CD1044FE82B6943E69E08953;
import cn.com.solbevel.java.taint.impl.source.SourceFunctionMatch47C28F0ED0C5420F95718D58DA82A7B7;
import cn.com.solbevel.java.taint.impl.source.SourceFunctionMatch7F31FD0167774E27BFB6FF800DFFBA26;
import cn.com.solbevel.java.taint.impl.source.SourceFunctionMatchB03E809F6E5F43E0A6C14DC6380F6E7C;
import cn.com.solbevel.java.taint.impl.source.SourceFunctionMatchF136CA4FF033427F9C2402C4F2EE61A4;
import cn.com.solbevel.java.taint.impl.source.SourceFunctionMatchF9770C0CA97C481CAD065A97EFF1CE0D;
import cn.com.solbevel.java.taint.impl.source.SourceStructMatch05A534D4DFA545ECB74C6CA86A980EA6;
import cn.com.solbevel.java.taint.impl.source.SourceStructMatch18DB0239FF3B4FB59C7456C951DD1997;
import cn.com.solbevel.java.taint.impl.source.SourceStructMatch929A3B8168C84BE7B223AF59CEF5A9AF;
import cn.com.solbevel.java.taint.impl.source.SourceStructMatchEB36A59179DE4779B3F279030B8C7277;
import cn.com.solbevel.java.taint.impl.source.SourceStructMatchFF7677AAC2FC4171BB28499D01B997DD;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatch0AB7493074E54E2AB25DB16EBA8CA9D1;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatch83A1B940E383431298506990AFC5723C;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatch8DA01A328C0349AABA8EFF2FDED15E90;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatch93661CD5D9394A34883F4FF8560013FA;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchA4AEFCB3EFDE45BD8FEC74C3C8F67151;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchB9633299DF9A4AB1A6A951FA5D5CFF1A;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchC9C6592B99784953B7CCB7E1DD9CF43D;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchCC1F2050FBF1A46859F7E495DA4F39357;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchD5A281405A594F738C2A4948739A0788;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchD9630DFC059741C4A0014191BFAB7D8B;
import cn.com.solbevel.java.taint.impl.source.SourceStructuralMatchE2F47C211D6547D5BC79FC8757F440BD;
import cn.com.solbevel.java.taint.impl.transfer.TransferFunctionMatch0089D56B9B6147389CDB97D9680DA243;
import cn.com.solbevel.java.taint.impl.transfer.TransferFunctionMatch35604BB9EC2E49BFA027FA61C7F5CAC5;
import cn.com.solbevel.java.taint.impl.transfer.TransferFunctionMatchDA83CBF72FF54605A50FB41A0F95FAD6;
import cn.com.solbevel.java.taint.impl.transfer.TransferFunctionMatchDF3BD4ACC9FA4C11AD3CEA3567469DEE;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatch35EF336B731D4CC59C6F4CE2167F500A;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatch845A5AB6CA294ED9A23DA53261C95BA8;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatch89DB5F27686A4A66A243CB356E580C4D;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatch8BAAACACE26C4CB2BA418470A4DCE008;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatchAC65535B8A154D368677AC3FB414C2BB;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatchC855EB9C6B134E6CB11A5D35C918D160;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatchD1AE7DBF3DD845ED8FB8E67DCC1D72FA;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatchE8ECBDC98A0142DFB68EC63823686E5E;
import cn.com.solbevel.java.taint.impl.transfer.TransferStructuralMatchF9C053FB416B422FB73F8CD82F40A785;
import cn.com.solbevel.java.taint.impl.write.WriteStructuralMatch49F831F146BC446288AEE065F8A15F4B;
import cn.com.solbevel.java.taint.impl.write.WriteStructuralMatch5B0B77B72E9D4E348CE47C5A2294A388;
import cn.com.solbevel.java.taint.impl.write.WriteStructuralMatch6D9B922A4132472395B30824BFB09BD8;
import cn.com.solbevel.java.taint.impl.write.WriteStructuralMatch976521052B26476DB65D26ADBD5BF6F6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结构化数据规则库管理,增加一条规则时请在load函数中加入相应规则，
 * 其他方法并不需要改动。
 *
 */
public class TaintStructuralRuleManager {
    private static final String RULENAME = "Rule ";
    private static final String MULTIPLEIMPL = ":对应多个实现";


    /**
     * 创建全部规则实例，并按规则ID放入map中
     *
     * @return 规则ID到规则的映射
     */
    public static Map<String, TaintStructuralMatch> load() {
        
    	// This map is the only thing load returns; the lists below are local and are dropped once
    	// their contents are copied here. The value type is the common TaintStructuralMatch, so
    	// every kind, the function-level ones included, must be a subtype of it for the puts
    	// further down to compile. Because HashMap is used, callers get lookup by ID but no
    	// meaningful iteration order: neither the order rules are created in nor the order the
    	// lists are copied in is kept in the result.
    	Map<String, TaintStructuralMatch> idAndStructuralMatchMaps = new HashMap<String, TaintStructuralMatch>();
        
        /* 清洗规则 */
        List<CleanseStructuralMatch> cleanseStructuralMatchs =  new ArrayList<CleanseStructuralMatch>();
        
        // Seven cleanse structural rules are collected in this list. Their order matters only when
        // two cleanse rules return the same ID: the one added later is put later in the copy loop
        // and wins. Each local variable is used only by the add that follows it. To add a rule,
        // construct it and add it to the right list, with its import; nothing else here needs
        // changing.
        CleanseStructuralMatch0F27E770D3CE4A5DA73E8ADC39ADCE25  cleanseStructuralMatch1 = new CleanseStructuralMatch0F27E770D3CE4A5DA73E8ADC39ADCE25();
        cleanseStructuralMatchs.add(cleanseStructuralMatch1);
        
        CleanseStructuralMatch3A71749954794C68BA5AFDAED692DC84 cleanseStructuralMatch2 = new CleanseStructuralMatch3A71749954794C68BA5AFDAED692DC84();
        cleanseStructuralMatchs.add(cleanseStructuralMatch2);
        
        CleanseStructuralMatch06C15FB2068541F581D1813E7D134701 cleanseStructuralMatch3 = new CleanseStructuralMatch06C15FB2068541F581D1813E7D134701();
        cleanseStructuralMatchs.add(cleanseStructuralMatch3);
        
        CleanseStructuralMatch65A81521E4CF4BEFA77B8C21202FFAA7 cleanseStructuralMatch4 = new CleanseStructuralMatch65A81521E4CF4BEFA77B8C21202FFAA7();
        cleanseStructuralMatchs.add(cleanseStructuralMatch4);
        
        CleanseStructuralMatchB50AD1144A974FC38CB0C78D7023591F cleanseStructuralMatch5 = new CleanseStructuralMatchB50AD1144A974FC38CB0C78D7023591F();
        cleanseStructuralMatchs.add(cleanseStructuralMatch5);
        
        CleanseStructuralMatchF9FD002561914DF4B55DE2944515B499 cleanseStructuralMatch6 = new CleanseStructuralMatchF9FD002561914DF4B55DE2944515B499();
        cleanseStructuralMatchs.add(cleanseStructuralMatch6);
        
        CleanseStructuralMatch2C1FFA80EEC848CEAB65DC2740A0175B cleanseStructuralMatch7 = new CleanseStructuralMatch2C1FFA80EEC848CEAB65DC2740A0175B();
        // After this add the cleanse structural list holds all seven entries. It is not copied
        // into the map until the eighth loop, so a cleanse rule can replace any source,
        // entrypoint, function-level or sink rule with the same ID. It can in turn be replaced by
        // a transfer or write structural rule.
        cleanseStructuralMatchs.add(cleanseStructuralMatch7);
        
        /* Entrypoint规则 ，设定固定点作为整个项目运行过程的入口 */
        List<EntrypointStructuralMatch> entrypointStructuralMatchs = new ArrayList<EntrypointStructuralMatch>();
        
        // Ten entrypoint rules are gathered here. They are copied into the map second, right after
        // the source structural rules. An entrypoint rule that shares an ID with a source rule
        // therefore replaces it, while any kind copied later that shares the ID replaces the
        // entrypoint rule.
        EntrypointStructuralMatch6C6D1E4162DD47A59897D1C40B797B99 entrypointStructuralMatch1 = new EntrypointStructuralMatch6C6D1E4162DD47A59897D1C40B797B99();
        entrypointStructuralMatchs.add(entrypointStructuralMatch1);
        
        EntrypointStructuralMatch6993EF53F00C4378A791117C3E467391 entrypointStructuralMatch2 = new EntrypointStructuralMatch6993EF53F00C4378A791117C3E467391();
        entrypointStructuralMatchs.add(entrypointStructuralMatch2);
        
        EntrypointStructuralMatchBA761786FD8A4176970F74476AB4C204 entrypointStructuralMatch3 = new EntrypointStructuralMatchBA761786FD8A4176970F74476AB4C204();
        entrypointStructuralMatchs.add(entrypointStructuralMatch3);
        
        EntrypointStructuralMatch20E64E951E06496CA55B24C525EFE3DF entrypointStructuralMatch4 = new EntrypointStructuralMatch20E64E951E06496CA55B24C525EFE3DF();
        entrypointStructuralMatchs.add(entrypointStructuralMatch4);
        
        EntrypointStructuralMatch8D4C9DBF4DB4459CA52E5A71AA4FAB2C entrypointStructuralMatch5 = new EntrypointStructuralMatch8D4C9DBF4DB4459CA52E5A71AA4FAB2C();
        entrypointStructuralMatchs.add(entrypointStructuralMatch5);
        
        EntrypointStructuralMatch87C9372CA7B9414A8DAEBFBA869E3CC5 entrypointStructuralMatch6 = new EntrypointStructuralMatch87C9372CA7B9414A8DAEBFBA869E3CC5();
        entrypointStructuralMatchs.add(entrypointStructuralMatch6);
        
        EntrypointStructuralMatch252348907C734D5FB6F75AEF412C918A entrypointStructuralMatch7 = new EntrypointStructuralMatch252348907C734D5FB6F75AEF412C918A();
        entrypointStructuralMatchs.add(entrypointStructuralMatch7);
        
        EntrypointStructuralMatch95C9F2C980BF4FF98E70728AE138152F entrypointStructuralMatch8 = new EntrypointStructuralMatch95C9F2C980BF4FF98E70728AE138152F();
        entrypointStructuralMatchs.add(entrypointStructuralMatch8);

        // The numeric suffix on each variable only records the order of insertion;
        // entrypointStructuralMatch9 is simply the ninth one added. Renaming or renumbering these
        // variables has no effect on the map, whose keys come from getRuleID().
        EntrypointStructuralMatch030137EDBFDE42D595BF27127B469E25 entrypointStructuralMatch9 = new EntrypointStructuralMatch030137EDBFDE42D595BF27127B469E25();
        entrypointStructuralMatchs.add(entrypointStructuralMatch9);
        
        EntrypointStructuralMatchD261179FC6C240AAB19C33587510D988 entrypointStructuralMatch10 = new EntrypointStructuralMatchD261179FC6C240AAB19C33587510D988();
        // The entrypoint list is complete here with ten entries. Nothing reads it until the second
        // copy loop below.
        entrypointStructuralMatchs.add(entrypointStructuralMatch10);
        
        /* sink规则，污染汇聚点 */
        List<SinkStructuralMatch> sinkStructuralMatchs = new ArrayList<SinkStructuralMatch>();
        
        // The sink structural list is the largest group, forty rules numbered sinkStructuralMatch1
        // to sinkStructuralMatch40. It is copied into the map seventh, after all four
        // function-rule lists. Only cleanse, transfer and write structural rules, plus a later
        // sink rule, can still overwrite a sink entry that has the same ID.
        SinkStructuralMatch9D9DF56C96644ACFB7AFEB92EA1454AC sinkStructuralMatch1 = new SinkStructuralMatch9D9DF56C96644ACFB7AFEB92EA1454AC();
        sinkStructuralMatchs.add(sinkStructuralMatch1);
        
        SinkStructuralMatch318931F79A6C421185F2EBD4D6FC16DD sinkStructuralMatch2 = new SinkStructuralMatch318931F79A6C421185F2EBD4D6FC16DD();
        sinkStructuralMatchs.add(sinkStructuralMatch2);
        
        SinkStructuralMatchF26A84215EDC496D861DD096D393B057 sinkStructuralMatch3 = new SinkStructuralMatchF26A84215EDC496D861DD096D393B057();
        sinkStructuralMatchs.add(sinkStructuralMatch3);
        
        SinkStructuralMatch9EF25CA9A7104510ABA7F36260121C96 sinkStructuralMatch4 = new SinkStructuralMatch9EF25CA9A7104510ABA7F36260121C96();
        sinkStructuralMatchs.add(sinkStructuralMatch4);
        
        SinkStructuralMatch1BF70E7632B547C592DB2AB30A18F207 sinkStructuralMatch5 = new SinkStructuralMatch1BF70E7632B547C592DB2AB30A18F207();
        sinkStructuralMatchs.add(sinkStructuralMatch5);
        
        SinkStructuralMatch2A40F8EABE1B408B936577C7CC4A7FC4 sinkStructuralMatch6 = new SinkStructuralMatch2A40F8EABE1B408B936577C7CC4A7FC4();
        sinkStructuralMatchs.add(sinkStructuralMatch6);
        
        SinkStructuralMatch4DAB603D026C45FB80856DC90B895F34 sinkStructuralMatch7 = new SinkStructuralMatch4DAB603D026C45FB80856DC90B895F34();
        sinkStructuralMatchs.add(sinkStructuralMatch7);
        
        SinkStructuralMatch5A84E99581624A26B958BE337E9440EE sinkStructuralMatch8 = new SinkStructuralMatch5A84E99581624A26B958BE337E9440EE();
        sinkStructuralMatchs.add(sinkStructuralMatch8);
        
        SinkStructuralMatch5B99BCE949594A64AE378A33629A4F9B sinkStructuralMatch9 = new SinkStructuralMatch5B99BCE949594A64AE378A33629A4F9B();
        sinkStructuralMatchs.add(sinkStructuralMatch9);
        
        SinkStructuralMatch7D9A52EFC2394026BFDC4BF74F03EFE8 sinkStructuralMatch10 = new SinkStructuralMatch7D9A52EFC2394026BFDC4BF74F03EFE8();
        sinkStructuralMatchs.add(sinkStructuralMatch10);
        
        SinkStructuralMatch8BC385ED2DF64B1D9E3B4931CDFF5C9A sinkStructuralMatch11 = new SinkStructuralMatch8BC385ED2DF64B1D9E3B4931CDFF5C9A();
        sinkStructuralMatchs.add(sinkStructuralMatch11);
        
        SinkStructuralMatch8FA4B5CDBBC94A7DA17B4505B3AFF957 sinkStructuralMatch12 = new SinkStructuralMatch8FA4B5CDBBC94A7DA17B4505B3AFF957();
        sinkStructuralMatchs.add(sinkStructuralMatch12);
        
        SinkStructuralMatch08E83F4B378A46FF968F9C7D20A3B533 sinkStructuralMatch13 = new SinkStructuralMatch08E83F4B378A46FF968F9C7D20A3B533();
        sinkStructuralMatchs.add(sinkStructuralMatch13);
        
        SinkStructuralMatch38A1298C649D42BE8D8CD0FD66649D78 sinkStructuralMatch14 = new SinkStructuralMatch38A1298C649D42BE8D8CD0FD66649D78();
        sinkStructuralMatchs.add(sinkStructuralMatch14);
        
        SinkStructuralMatch47B7A5C528D8423AA9ECC24F5F8AF84D sinkStructuralMatch15 = new SinkStructuralMatch47B7A5C528D8423AA9ECC24F5F8AF84D();
        sinkStructuralMatchs.add(sinkStructuralMatch15);
        
        SinkStructuralMatch50B7C832C0574870B2E5AE0FC8290F5C sinkStructuralMatch16 = new SinkStructuralMatch50B7C832C0574870B2E5AE0FC8290F5C();
        sinkStructuralMatchs.add(sinkStructuralMatch16);

        SinkStructuralMatch54E4C62D73AB4194A2CA01D5BC7069C4 sinkStructuralMatch17 = new SinkStructuralMatch54E4C62D73AB4194A2CA01D5BC7069C4();
        sinkStructuralMatchs.add(sinkStructuralMatch17);

        SinkStructuralMatch77B74D20E7CA48F493B36415CAB28304 sinkStructuralMatch18 = new SinkStructuralMatch77B74D20E7CA48F493B36415CAB28304();
        sinkStructuralMatchs.add(sinkStructuralMatch18);

        SinkStructuralMatch81E0E3986B0E42738A7524C9E0877C34 sinkStructuralMatch19 = new SinkStructuralMatch81E0E3986B0E42738A7524C9E0877C34();
        sinkStructuralMatchs.add(sinkStructuralMatch19);

        SinkStructuralMatch134D2857ADBF4BECA383F93E33CB7A11 sinkStructuralMatch20 = new SinkStructuralMatch134D2857ADBF4BECA383F93E33CB7A11();
        sinkStructuralMatchs.add(sinkStructuralMatch20);

        SinkStructuralMatch272CFFC4FABF4568914A49D9819B3049 sinkStructuralMatch21 = new SinkStructuralMatch272CFFC4FABF4568914A49D9819B3049();
        sinkStructuralMatchs.add(sinkStructuralMatch21);

        SinkStructuralMatch658C7AD0F9184ED19087A644F724690B sinkStructuralMatch22 = new SinkStructuralMatch658C7AD0F9184ED19087A644F724690B();
        sinkStructuralMatchs.add(sinkStructuralMatch22);

        SinkStructuralMatch878B8C323BE2498B82FCD633A0596308 sinkStructuralMatch23 = new SinkStructuralMatch878B8C323BE2498B82FCD633A0596308();
        sinkStructuralMatchs.add(sinkStructuralMatch23);
        
        SinkStructuralMatch0958AFFC3E00440D85C252A9B77BA8DC sinkStructuralMatch24 = new SinkStructuralMatch0958AFFC3E00440D85C252A9B77BA8DC();
        sinkStructuralMatchs.add(sinkStructuralMatch24);
        
        SinkStructuralMatch516660E9DDC640E4AD1ED7B33031AEE8 sinkStructuralMatch25 = new SinkStructuralMatch516660E9DDC640E4AD1ED7B33031AEE8();
        sinkStructuralMatchs.add(sinkStructuralMatch25);
        
        SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01 sinkStructuralMatch26 = new SinkStructuralMatchB857FD6A8EED4CF5B8239B035749ED01();
        sinkStructuralMatchs.add(sinkStructuralMatch26);
        
        SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642 sinkStructuralMatch27 = new SinkStructuralMatchBC662D91BBEB4938A317D8ECCCDEA642();
        sinkStructuralMatchs.add(sinkStructuralMatch27);
        
        SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B sinkStructuralMatch28 = new SinkStructuralMatchC9A1A2751E474C43BF13C439E843970B();
        sinkStructuralMatchs.add(sinkStructuralMatch28);
        
        SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556 sinkStructuralMatch29 = new SinkStructuralMatchCA37F4BBA9D54BFBB2DA1F74A4685556();
        sinkStructuralMatchs.add(sinkStructuralMatch29);
        
        SinkStructuralMatchCF54281837F84B4F97090D059CF2B8C1 sinkStructuralMatch30 = new SinkStructuralMatchCF54281837F84B4F97090D059CF2B8C1();
        sinkStructuralMatchs.add(sinkStructuralMatch30);
        
        SinkStructuralMatchCF705171372244618866FCFE448A2EC3 sinkStructuralMatch31 = new SinkStructuralMatchCF705171372244618866FCFE448A2EC3();
        sinkStructuralMatchs.add(sinkStructuralMatch31);
        
        SinkStructuralMatchDEF7BC2128A74D0ABF0673D2613E1C27 sinkStructuralMatch32 = new SinkStructuralMatchDEF7BC2128A74D0ABF0673D2613E1C27();
        sinkStructuralMatchs.add(sinkStructuralMatch32);
        
        SinkStructuralMatchE0B4A97F11684CC6A12F0E00CAFC8FA8 sinkStructuralMatch33 = new SinkStructuralMatchE0B4A97F11684CC6A12F0E00CAFC8FA8();
        sinkStructuralMatchs.add(sinkStructuralMatch33);

        SinkStructuralMatchEC448CD9CA8043B7B3A17FC74CD977B8 sinkStructuralMatch34 = new SinkStructuralMatchEC448CD9CA8043B7B3A17FC74CD977B8();
        sinkStructuralMatchs.add(sinkStructuralMatch34);

        SinkStructuralMatchF7AA4D79C8454513A0BE027045056799 sinkStructuralMatch35 = new SinkStructuralMatchF7AA4D79C8454513A0BE027045056799();
        sinkStructuralMatchs.add(sinkStructuralMatch35);

        SinkStructuralMatchFBD6FA5564CB4B77A8DA7B82B10F3EB1 sinkStructuralMatch36 = new SinkStructuralMatchFBD6FA5564CB4B77A8DA7B82B10F3EB1();
        sinkStructuralMatchs.add(sinkStructuralMatch36);
        
        SinkStructuralMatchFF81C098CD1044FE82B6943E69E08953 sinkStructuralMatch37 = new SinkStructuralMatchFF81C098CD1044FE82B6943E69E08953();
        sinkStructuralMatchs.add(sinkStructuralMatch37);
        
        SinkStructuralMatchB278988399CB4401A3A57C1A4A66EA6A sinkStructuralMatch38 = new SinkStructuralMatchB278988399CB4401A3A57C1A4A66EA6A();
        sinkStructuralMatchs.add(sinkStructuralMatch38);
        
        SinkStructuralMatch70205B3F9DF146A2BDA85A83538A3485 sinkStructuralMatch39 = new SinkStructuralMatch70205B3F9DF146A2BDA85A83538A3485();
        sinkStructuralMatchs.add(sinkStructuralMatch39);
        
        // With this last add the sink list holds 40 entries. Counting every list, each load call
        // creates 98 rule objects: 7 cleanse, 10 entrypoint, 40 sink, 16 source, 9 transfer and 4
        // write structural rules, plus 1, 2, 5 and 4 function rules. That is the most entries the
        // returned map can hold, and each ID collision makes it one smaller.
        SinkStructuralMatch1E3174C6ECCF474FBA922493FD51C45D sinkStructuralMatch40 = new SinkStructuralMatch1E3174C6ECCF474FBA922493FD51C45D();
        sinkStructuralMatchs.add(sinkStructuralMatch40);

        /* source规则，定义规则库中的传播开端 */
        List<SourceStructuralMatch> sourceStructuralMatchs = new ArrayList<SourceStructuralMatch>();
        
        // Sixteen source structural rules are collected here. This list is copied into the map
        // first, so any rule of another kind that reports the same ID replaces a source entry,
        // never the other way round.
        SourceStructuralMatchB9633299DF9A4AB1A6A951FA5D5CFF1A sourceStructuralMatch1 = new SourceStructuralMatchB9633299DF9A4AB1A6A951FA5D5CFF1A();
        sourceStructuralMatchs.add(sourceStructuralMatch1);
        
        SourceStructuralMatch83A1B940E383431298506990AFC5723C sourceStructuralMatch2 = new SourceStructuralMatch83A1B940E383431298506990AFC5723C();
        sourceStructuralMatchs.add(sourceStructuralMatch2);
        
        SourceStructuralMatch8DA01A328C0349AABA8EFF2FDED15E90 sourceStructuralMatch3 = new SourceStructuralMatch8DA01A328C0349AABA8EFF2FDED15E90();
        sourceStructuralMatchs.add(sourceStructuralMatch3);
        
        SourceStructuralMatch93661CD5D9394A34883F4FF8560013FA sourceStructuralMatch4 = new SourceStructuralMatch93661CD5D9394A34883F4FF8560013FA();
        sourceStructuralMatchs.add(sourceStructuralMatch4);
        
        SourceStructuralMatchA4AEFCB3EFDE45BD8FEC74C3C8F67151 sourceStructuralMatch5 = new SourceStructuralMatchA4AEFCB3EFDE45BD8FEC74C3C8F67151();
        sourceStructuralMatchs.add(sourceStructuralMatch5);
        
        SourceStructuralMatchE2F47C211D6547D5BC79FC8757F440BD sourceStructuralMatch6 = new SourceStructuralMatchE2F47C211D6547D5BC79FC8757F440BD();
        sourceStructuralMatchs.add(sourceStructuralMatch6);
        
        SourceStructuralMatch0AB7493074E54E2AB25DB16EBA8CA9D1 sourceStructuralMatch7 = new SourceStructuralMatch0AB7493074E54E2AB25DB16EBA8CA9D1();
        sourceStructuralMatchs.add(sourceStructuralMatch7);
        
        SourceStructuralMatchC9C6592B99784953B7CCB7E1DD9CF43D sourceStructuralMatch8 = new SourceStructuralMatchC9C6592B99784953B7CCB7E1DD9CF43D();
        sourceStructuralMatchs.add(sourceStructuralMatch8);
        
        SourceStructuralMatchD5A281405A594F738C2A4948739A0788 sourceStructuralMatch9 = new SourceStructuralMatchD5A281405A594F738C2A4948739A0788();
        sourceStructuralMatchs.add(sourceStructuralMatch9);
        
        SourceStructuralMatchD9630DFC059741C4A0014191BFAB7D8B sourceStructuralMatch10 = new SourceStructuralMatchD9630DFC059741C4A0014191BFAB7D8B();
        sourceStructuralMatchs.add(sourceStructuralMatch10);

        // From here some classes use a shorter name prefix, and one keeps the long prefix under a
        // shorter variable name, yet all go into the same source structural list. For each add to
        // compile, every such class must be a subtype of SourceStructuralMatch. From here on they
        // are handled exactly like the first ten source entries.
        SourceStructMatchEB36A59179DE4779B3F279030B8C7277 sourceStructMatch11 = new SourceStructMatchEB36A59179DE4779B3F279030B8C7277();
        sourceStructuralMatchs.add(sourceStructMatch11);

        SourceStructMatch18DB0239FF3B4FB59C7456C951DD1997 sourceStructMatch12 = new SourceStructMatch18DB0239FF3B4FB59C7456C951DD1997();
        sourceStructuralMatchs.add(sourceStructMatch12);

        SourceStructMatch05A534D4DFA545ECB74C6CA86A980EA6 sourceStructMatch13 = new SourceStructMatch05A534D4DFA545ECB74C6CA86A980EA6();
        sourceStructuralMatchs.add(sourceStructMatch13);

        SourceStructMatch929A3B8168C84BE7B223AF59CEF5A9AF sourceStructMatch14 = new SourceStructMatch929A3B8168C84BE7B223AF59CEF5A9AF();
        sourceStructuralMatchs.add(sourceStructMatch14);

        SourceStructuralMatchCC1F2050FBF1A46859F7E495DA4F39357 sourceStructMatch15 = new SourceStructuralMatchCC1F2050FBF1A46859F7E495DA4F39357();
        sourceStructuralMatchs.add(sourceStructMatch15);

        SourceStructMatchFF7677AAC2FC4171BB28499D01B997DD sourceStructMatch16 = new SourceStructMatchFF7677AAC2FC4171BB28499D01B997DD();
        // The source structural list is complete here with sixteen entries.
        sourceStructuralMatchs.add(sourceStructMatch16);
        
        /* transfer规则，传播规则 */
        List<TransferStructuralMatch> transferStructuralMatchs = new ArrayList<TransferStructuralMatch>();
        
        // Nine transfer structural rules are collected here. They are copied ninth, just before
        // the write rules. Among the other kinds, only a write rule with the same ID can displace
        // a transfer structural rule.
        TransferStructuralMatch35EF336B731D4CC59C6F4CE2167F500A  transferStructuralMatch1 = new TransferStructuralMatch35EF336B731D4CC59C6F4CE2167F500A();
        transferStructuralMatchs.add(transferStructuralMatch1);
        
        TransferStructuralMatchAC65535B8A154D368677AC3FB414C2BB transferStructuralMatch2 = new TransferStructuralMatchAC65535B8A154D368677AC3FB414C2BB();
        transferStructuralMatchs.add(transferStructuralMatch2);
        
        TransferStructuralMatch8BAAACACE26C4CB2BA418470A4DCE008 transferStructuralMatch3  = new TransferStructuralMatch8BAAACACE26C4CB2BA418470A4DCE008();
        transferStructuralMatchs.add(transferStructuralMatch3);
        
        TransferStructuralMatchE8ECBDC98A0142DFB68EC63823686E5E transferStructuralMatch4 = new TransferStructuralMatchE8ECBDC98A0142DFB68EC63823686E5E();
        transferStructuralMatchs.add(transferStructuralMatch4);
        
        TransferStructuralMatchC855EB9C6B134E6CB11A5D35C918D160 transferStructuralMatch5 = new TransferStructuralMatchC855EB9C6B134E6CB11A5D35C918D160();
        transferStructuralMatchs.add(transferStructuralMatch5);
        
        TransferStructuralMatchF9C053FB416B422FB73F8CD82F40A785 transferStructuralMatch6 = new TransferStructuralMatchF9C053FB416B422FB73F8CD82F40A785();
        transferStructuralMatchs.add(transferStructuralMatch6);
        
        TransferStructuralMatchD1AE7DBF3DD845ED8FB8E67DCC1D72FA transferStructuralMatch7 = new TransferStructuralMatchD1AE7DBF3DD845ED8FB8E67DCC1D72FA();
        transferStructuralMatchs.add(transferStructuralMatch7);
        
        TransferStructuralMatch89DB5F27686A4A66A243CB356E580C4D transferStructuralMatch8 = new TransferStructuralMatch89DB5F27686A4A66A243CB356E580C4D();
        transferStructuralMatchs.add(transferStructuralMatch8);
        
        TransferStructuralMatch845A5AB6CA294ED9A23DA53261C95BA8 transferStructuralMatch9 = new TransferStructuralMatch845A5AB6CA294ED9A23DA53261C95BA8();
        // The transfer structural list is complete here with nine entries.
        transferStructuralMatchs.add(transferStructuralMatch9);
        
        /* write规则 */
        List<WriteStructuralMatch> writeStructuralMatchs = new ArrayList<WriteStructuralMatch>();
        
        // Four write rules are collected here. Their list is copied last, so a write rule's map
        // entry can be replaced only by a later write rule with the same ID. It replaces any rule
        // of another kind that returned that ID.
        WriteStructuralMatch49F831F146BC446288AEE065F8A15F4B writeStructuralMatch1 = new WriteStructuralMatch49F831F146BC446288AEE065F8A15F4B();
        writeStructuralMatchs.add(writeStructuralMatch1);
        
        WriteStructuralMatch5B0B77B72E9D4E348CE47C5A2294A388 writeStructuralMatch2 = new WriteStructuralMatch5B0B77B72E9D4E348CE47C5A2294A388();
        writeStructuralMatchs.add(writeStructuralMatch2);
        
        WriteStructuralMatch976521052B26476DB65D26ADBD5BF6F6 writeStructuralMatch3 = new WriteStructuralMatch976521052B26476DB65D26ADBD5BF6F6();
        writeStructuralMatchs.add(writeStructuralMatch3);
        
        WriteStructuralMatch6D9B922A4132472395B30824BFB09BD8 writeStructuralMatch4 = new WriteStructuralMatch6D9B922A4132472395B30824BFB09BD8();
        // The write list is complete here with four entries; it is the last structural list built.
        writeStructuralMatchs.add(writeStructuralMatch4);
        
        /* 清洗函数规则 */
        List<CleanseFunctionMatch> cleanseFunctionMatchs = new ArrayList<CleanseFunctionMatch>();
        
        // The function-level rules start here, and this list holds a single cleanse function rule.
        // Function rules are kept apart from structural ones only while building. In the map they
        // share one key space with every other kind, and this list is copied third.
        CleanseFunctionMatch2C7FBF2A9BA847478826FB923548DF43  cleanseFunctionMatch1 = new CleanseFunctionMatch2C7FBF2A9BA847478826FB923548DF43();
        cleanseFunctionMatchs.add(cleanseFunctionMatch1);
        
        /* sink函数规则 */
        List<SinkFunctionMatch> sinkFunctionMatchs = new ArrayList<SinkFunctionMatch>();
        
        // Two sink function rules are collected here. They are copied fourth, before the sink
        // structural rules, so a sink structural rule with the same ID replaces a sink function
        // rule.
        SinkFunctionMatch0BEDBE5CA8C5420689445D4D0FD94972 sinkFunction1 = new SinkFunctionMatch0BEDBE5CA8C5420689445D4D0FD94972();
        sinkFunctionMatchs.add(sinkFunction1);
        
        SinkFunctionMatchC40AE531BD7C4700B839B2DBDC2E3145 sinkFunction2 = new SinkFunctionMatchC40AE531BD7C4700B839B2DBDC2E3145();
        sinkFunctionMatchs.add(sinkFunction2);

        /* source函数规则*/
        List<SourceFunctionMatch> sourceFunctionMatchs = new ArrayList<SourceFunctionMatch>();
        
        // Five source function rules are collected here. They are copied fifth, after the cleanse
        // and sink function rules and before the transfer function rules.
        SourceFunctionMatch7F31FD0167774E27BFB6FF800DFFBA26  sourceFunction1 = new SourceFunctionMatch7F31FD0167774E27BFB6FF800DFFBA26();
        sourceFunctionMatchs.add(sourceFunction1);
        
        SourceFunctionMatchB03E809F6E5F43E0A6C14DC6380F6E7C  sourceFunction2 = new SourceFunctionMatchB03E809F6E5F43E0A6C14DC6380F6E7C();
        sourceFunctionMatchs.add(sourceFunction2);
        
        SourceFunctionMatchF136CA4FF033427F9C2402C4F2EE61A4 sourceFunction3 = new SourceFunctionMatchF136CA4FF033427F9C2402C4F2EE61A4();
        sourceFunctionMatchs.add(sourceFunction3);

        SourceFunctionMatch47C28F0ED0C5420F95718D58DA82A7B7 sourceFunction4 = new SourceFunctionMatch47C28F0ED0C5420F95718D58DA82A7B7();
        sourceFunctionMatchs.add(sourceFunction4);
        
        SourceFunctionMatchF9770C0CA97C481CAD065A97EFF1CE0D sourceFunction5 = new SourceFunctionMatchF9770C0CA97C481CAD065A97EFF1CE0D();
        // The source function list is complete here with five entries.
        sourceFunctionMatchs.add(sourceFunction5);
        
        /* 传播函数规则 */
        List<TransferFunctionMatch> transferFunctionMatchs = new ArrayList<TransferFunctionMatch>();
        
        // Four transfer function rules form the last list built. They are copied sixth, so a
        // transfer structural rule that shares an ID with one of them wins.
        TransferFunctionMatch35604BB9EC2E49BFA027FA61C7F5CAC5 transferFunction1 = new TransferFunctionMatch35604BB9EC2E49BFA027FA61C7F5CAC5();
        transferFunctionMatchs.add(transferFunction1);
        
        TransferFunctionMatchDF3BD4ACC9FA4C11AD3CEA3567469DEE transferFunction2 = new TransferFunctionMatchDF3BD4ACC9FA4C11AD3CEA3567469DEE();
        transferFunctionMatchs.add(transferFunction2);
        
        TransferFunctionMatch0089D56B9B6147389CDB97D9680DA243 transferFunction3 = new TransferFunctionMatch0089D56B9B6147389CDB97D9680DA243();
        transferFunctionMatchs.add(transferFunction3);
        
        TransferFunctionMatchDA83CBF72FF54605A50FB41A0F95FAD6 transferFunction4 = new TransferFunctionMatchDA83CBF72FF54605A50FB41A0F95FAD6();
        transferFunctionMatchs.add(transferFunction4);

        // 对规则库中的规则进行遍历，并加入map中，依次为source, entrypoint, cleanseFunction, sinkFunction,
        // sourceFunction, transferFunction, sink, cleanse, transfer, write
        for (SourceStructuralMatch sourceStructuralMatch : sourceStructuralMatchs) {
            // getRuleID() is first called here, after every rule of every kind has been
            // constructed. A constructor that throws ends load before any ID is read, and no
            // partial map is returned. The previous value returned by put is ignored, so a
            // duplicate ID is not reported; the later rule silently takes the key. HashMap also
            // accepts a null key, so all rules returning null would collapse into one entry.
            idAndStructuralMatchMaps.put(sourceStructuralMatch.getRuleID(), sourceStructuralMatch);
        }
        for (EntrypointStructuralMatch entrypointStructuralMatch : entrypointStructuralMatchs) {
            // Worked case: a source structural rule and an entrypoint rule both return ID "R1".
            // The source rule is put first at the loop above, and this put replaces it. The map
            // then holds one entry for "R1", and its size drops from 98 to 97.
            idAndStructuralMatchMaps.put(entrypointStructuralMatch.getRuleID(), entrypointStructuralMatch);
        }
        for (CleanseFunctionMatch cleanseFunctionMatch : cleanseFunctionMatchs) {
            // The function-level lists are copied in the order cleanse, sink, source, transfer.
            // This order differs from the order the lists were built in, and it is this copy order
            // that settles collisions.
            idAndStructuralMatchMaps.put(cleanseFunctionMatch.getRuleID(), cleanseFunctionMatch);
        }
        for (SinkFunctionMatch sinkFunctionMatch : sinkFunctionMatchs) {
            // A sink function rule put here replaces any source, entrypoint or cleanse function
            // rule with the same ID already in the map.
            idAndStructuralMatchMaps.put(sinkFunctionMatch.getRuleID(), sinkFunctionMatch);
        }
        for (SourceFunctionMatch sourceFunctionMatch : sourceFunctionMatchs) {
            // Each source function rule overwrites any earlier entry with its ID, including a
            // source structural rule that shares it.
            idAndStructuralMatchMaps.put(sourceFunctionMatch.getRuleID(), sourceFunctionMatch);
        }
        for (TransferFunctionMatch transferFunctionMatch : transferFunctionMatchs) {
            // After this loop every function-level rule is in the map unless a later structural
            // put displaces it.
            idAndStructuralMatchMaps.put(transferFunctionMatch.getRuleID(), transferFunctionMatch);
        }
        for (SinkStructuralMatch sinkStructuralMatch : sinkStructuralMatchs) {
            // Sink structural rules go in after every function-level kind, so an ID collision here
            // resolves in favour of the sink structural rule.
            idAndStructuralMatchMaps.put(sinkStructuralMatch.getRuleID(), sinkStructuralMatch);
        }
        for (CleanseStructuralMatch cleanseStructuralMatch : cleanseStructuralMatchs) {
            // Cleanse structural rules are copied eighth, after sinks; a cleanse rule sharing an
            // ID with a sink rule ends up as the mapped value.
            idAndStructuralMatchMaps.put(cleanseStructuralMatch.getRuleID(), cleanseStructuralMatch);
        }
        for (TransferStructuralMatch transferStructuralMatch : transferStructuralMatchs) {
            // Transfer structural rules are copied ninth and overwrite all kinds copied before
            // them on a shared ID.
            idAndStructuralMatchMaps.put(transferStructuralMatch.getRuleID(), transferStructuralMatch);
        }
        for (WriteStructuralMatch writeStructuralMatch : writeStructuralMatchs) {
            // Write rules are copied last, so whatever a write rule returns from getRuleID() maps
            // to that write rule in the result.
            idAndStructuralMatchMaps.put(writeStructuralMatch.getRuleID(), writeStructuralMatch);
        }
        
        // The map returned is a new HashMap built on each call. Changes a caller makes to it, or
        // to the rule objects in it, do not reach the map returned by another call, because each
        // call constructs its own rules.
        return idAndStructuralMatchMaps;
    }
   
}
