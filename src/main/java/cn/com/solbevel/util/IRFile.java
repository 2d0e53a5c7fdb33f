/*
 * Marks an IR file with whether it came from a JSP and keeps its primary translation source and a
 * set of secondary sources; each add or remove replaces the FSet with the result of with, union or
 * less.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

public class IRFile extends SKYFile {
    private boolean fromJsp;


    public boolean isFromJsp() {
        return fromJsp;
    }

    public void setFromJsp(boolean fromJsp) {
        this.fromJsp = fromJsp;
    }

    public IRFile(String filepath, boolean fromJsp) {
        super(filepath, FileType.IR, false);
        this.fromJsp = fromJsp;
        // Starting from the empty set lets with, union and less be called without a null check.
        this.secondaryTranslationSources = FHashSet.emptySet();
    }

    private SourceFile translationSource;
    private FSet<SourceFile> secondaryTranslationSources;
    public SourceFile getTranslationSource(){
        return translationSource;
    }

    public void setTranslationSource(SourceFile translationSource){
        this.translationSource=translationSource;
    }

    public void addSecondaryTranslationSource(FilePath path){
        // A path equal to the primary source's path is ignored; the primary source must already be
        // set, since its path and type are read here.
        if(path.equals(translationSource.getFilePath()))
            return;
        // The secondary entry takes the primary source's type, whatever the file at the path is.
        addSecondaryTranslationSource(new SecondaryFile(path.toJavaFileObject(),getTranslationSource().getType()));
    }

    public void addSecondaryTranslationSource(SourceFile translationSource){
        secondaryTranslationSources=secondaryTranslationSources.with(translationSource);
    }

    public void addSecondaryTranslationSources(FSet<SourceFile> translationSources){
        secondaryTranslationSources = secondaryTranslationSources.union(translationSources);
    }

    public void removeSecondaryTranslationSource(SourceFile sf){
        secondaryTranslationSources=secondaryTranslationSources.less(sf);
    }

    public FSet<SourceFile> getSecondaryTranslationSources(){
        return secondaryTranslationSources;
    }

}
