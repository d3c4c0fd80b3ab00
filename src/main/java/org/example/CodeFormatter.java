/*
 * Splits one line of printed Java source into pieces, one per output line. Leaf nodes lying wholly
 * on the given line supply texts. These are marked in the line longest first, and a break goes in
 * at every edge between marked and unmarked characters, so operators and spaces between tokens
 * become pieces too.
 */
package org.example;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CodeFormatter {
    public String formatCode(String code ,CompilationUnit act,int position){
        List<Node> nodeList=new ArrayList<Node>();
        List<Node> tokenList=new ArrayList<Node>();
        act.walk(node -> {
            // Optional.get throws if a node has no range, so the unit must come from parsing text.
            int begin=node.getRange().get().begin.line;
            int end=node.getRange().get().end.line;
            if(begin==end && position==begin){
                // Leaf nodes give the smallest printed pieces, such as names and literals. Equal
                // nodes are stored once, since the scan below finds every occurrence of a text
                // anyway.
                if(node.getChildNodes().size()==0&& !tokenList.contains(node)){
                    tokenList.add(node);
                }
                if(node instanceof Expression){
                    List<Node> cnode=node.getChildNodes();
                    if(cnode.size()==0 && !nodeList.contains(node)) {
                        nodeList.add(node);
                    }
                    cnode.forEach(item->{
                        if(!(item instanceof Expression)&& !nodeList.contains(node)){
                            nodeList.add(node);
                        }
                    });
                }
            }
        });


        List<String> nodeStringList=new ArrayList<String>();
        List<String> tokenStringList=new ArrayList<String>();
        nodeList.forEach(node -> {
            nodeStringList.add(node.toString());
        });
        tokenList.forEach(node ->{
            tokenStringList.add(node.toString());
        });
        // The keyword is added by hand so it is marked as its own piece next to the leaf texts.
        tokenStringList.add("new");
        // Longest tokens first so shorter ones cannot claim part of them
        Collections.sort(tokenStringList, Comparator.comparingInt(String::length).reversed());
        // codeStatus[i] becomes true once character i belongs to a marked token.
        boolean[] codeStatus=new boolean[code.length()];
        for (String string : tokenStringList) {
            int index = code.indexOf(string);
            while (index != -1) {
                // This checks only the character before and the character after the match,
                // treating the string's ends as free. For "ab" at index 3, it needs codeStatus[2]
                // and codeStatus[5] to be false (or out of range). A match must also not continue a
                // longer word, as "i" would inside "if".
                int after=index+string.length();
                if(areAllFalse(codeStatus, index, index + string.length()-1)
                        && !(index>0 && Character.isJavaIdentifierPart(code.charAt(index-1)) && Character.isJavaIdentifierPart(string.charAt(0)))
                        && !(after<code.length() && Character.isJavaIdentifierPart(code.charAt(after)) && Character.isJavaIdentifierPart(string.charAt(string.length()-1)))){
                    for (int i= index;i<index+string.length();i++){
                        codeStatus[i]=true;
                    }
                    index = code.indexOf(string, index + string.length());
                }else {
                    // Both branches resume after the whole match, so no occurrence is tested
                    // twice.
                    index = code.indexOf(string, index + string.length());
                }
            }
        }
        StringBuilder str=new StringBuilder(code);
        int num=0;
        // Break the line wherever a token region starts or ends
        for(int i=0;i<codeStatus.length-1;i++){
            if(codeStatus[i] && !codeStatus[i+1]){
                // num counts the breaks already inserted and shifts each insert point. For "a=b"
                // with a and b marked, status is [T,F,T]: a break goes in at 1, giving "a\n=b",
                // then at 2+1, giving "a\n=\nb".
                str.insert(i+1+num,"\n");
                num++;
            }
            if(!codeStatus[i] && codeStatus[i+1]){
                str.insert(i+1+num,"\n");
                num++;
            }
        }
        code = str.toString();
        // Breaks never land at index 0 or after the last character, but leading indentation forms
        // its own span; trim drops it with the break after it.
        return code.trim();
    }
    /**
     * Throws for an empty or out-of-range span. For length 4, start 1 and end 2 give true only if
     * indices 0 and 3 are false; start 0 and end 3 give true at once.
     */
    public static boolean areAllFalse(boolean[] array, int start, int end) {
        if (start < 0 || end >= array.length || start > end) {
            throw new IllegalArgumentException("Invalid range");
        }

        if(start-1>=0 && end+1<array.length && array[start-1]==false && array[end+1]==false){
            return true;
        } else if (start==0 && end+1<array.length && array[end+1]==false) {
            return true;
        } else if (start-1>=0 && end+1==array.length && array[start-1]==false) {
            return true;
        } else if (start==0 && end+1==array.length) {
            return true;
        }else {
            return false;
        }
    }
}
