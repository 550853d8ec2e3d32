/*
 * Wraps a Dropbox Metadata entry for display. The Builder holds the metadata, build() passes the
 * builder itself to the item, and the item reads its title and metadata from that builder.
 */
package com.norritec.app.portable.kasirtoko.dropbox;

import com.dropbox.core.v2.files.Metadata;

public class DropboxFileItem{

    private Builder mBuilder;

    /**
     * Keeps a reference to the builder, not a copy, so calling setMetadata after build() changes
     * what this item returns.
     */
    private DropboxFileItem(Builder builder){
        this.mBuilder = builder;
    }

    public CharSequence getTitle(){
        return mBuilder.mMetadata.getName();
    }

    public Metadata getMetadata(){
        return mBuilder.mMetadata;
    }

    public static class Builder{

        protected Metadata mMetadata;

        public Builder(Metadata metadata){
            this.mMetadata = metadata;
        }

        public Builder setMetadata(Metadata metadata){
            this.mMetadata = metadata;
            return this;
        }

        public DropboxFileItem build(){
            return new DropboxFileItem(this);
        }
    }

}
