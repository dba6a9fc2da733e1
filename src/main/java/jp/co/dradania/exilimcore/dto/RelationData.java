/*
 * Ties one recording's bvh data file path, swg data file path and movie identifier together, and
 * Simple XML writes and reads each field as an XML element.
 */
package jp.co.dradania.exilimcore.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * swingデータ、bvhデータ、動画の関連データ
 */
@Root
public class RelationData {
    /**
     * bvhデータファイルパス
     */
    @Element
    private String bvhFilePath;

    /**
     * swgデータファイルパス
     */
    @Element
    private String swgFilePath;

    /**
     * 動画の識別ID
     */
    @Element
    private String movLocalIdentifier;

    /**
     * The movLocalId argument fills movLocalIdentifier; the class has no setters, so the three
     * values are fixed once built.
     */
    public RelationData(String bvhFilePath, String swgFilePath, String movLocalId) {
        this.bvhFilePath = bvhFilePath;
        this.swgFilePath = swgFilePath;
        this.movLocalIdentifier = movLocalId;
    }

    public String getSwgFilePath() {
        return swgFilePath;
    }

    public String getBvhFilePath() {
        return bvhFilePath;
    }

    public String getMovLocalIdentifier() {
        return movLocalIdentifier;
    }

}
