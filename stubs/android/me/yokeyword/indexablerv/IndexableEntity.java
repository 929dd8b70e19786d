// Stand-in for IndexableRecyclerView's IndexableEntity (me.yokeyword.indexablerv is not served
// here): an item listed under the first letter of its field's pinyin.
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
