/*
 * Holds a collection of text lines, backed either by a LinkedList that keeps insertion order and
 * duplicates or by a TreeSet that sorts and drops repeats, and reads or writes it one item per
 * line. mergeTo forms a union into this list, and prepareForProcess splits two lists into their
 * common part, kept in ours, and the rest of theirs. The list path of mergeTo and all of
 * prepareForProcess walk both collections in ascending order, so list-backed inputs must already
 * be sorted. unitTest builds each corpus case from strings with readFrom and checks the writeTo
 * output of both operations.
 */
package mellevex.actions;

import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

public class StudyList {
  /**
   * Set by the constructor to a LinkedList or a TreeSet; mergeTo branches on which one it is and
   * throws UnsupportedOperationException for any other Collection.
   */
  Collection<String> m_list;

  /**
   * Cases for unitTest, five strings per row: our lines, their lines, expected mergeTo result,
   * then expected ours and theirs after prepareForProcess, each written as newline-terminated
   * items like writeTo output. In the row A C E G against F B C H D G, theirs is read into a
   * TreeSet and so sorted, the union is A to H, C G stays in ours and B D F H remain in theirs.
   */
  static String corpus[][] = {
  { "", "", "", "", "" },
  { "A\nB\nC\n", "", "A\nB\nC\n", "", "" },
  { "", "C\nE\nD\n", "C\nD\nE\n", "", "C\nD\nE\n" },
  { "A\nC\nE\nG\n", "F\nB\nC\nH\nD\nG\n", "A\nB\nC\nD\nE\nF\nG\nH\n", "C\nG\n",
      "B\nD\nF\nH\n" },
  { "C\nD\nG\nJ\n", "D\nH\nA\nC\nI\nB\n", "A\nB\nC\nD\nG\nH\nI\nJ\n", "C\nD\n",
      "A\nB\nH\nI\n" },
  { "C\nD\nG\nH\n", "A\nB\nE\nF\nG\nI\nJ\n", "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\n",
      "G\n", "A\nB\nE\nF\nI\nJ\n" },
  { "a\nc\nd\n", "b\nd\ne\n", "a\nb\nc\nd\ne\n", "d\n", "b\ne\n" },
  { "alma\nkorte\n", "alma\nkorte\nrepa\n", "alma\nkorte\nrepa\n",
      "alma\nkorte\n", "repa\n" } };

  /**
   * true keeps duplicates and insertion order; false makes add and readFrom sort items and ignore
   * repeats.
   */
  public StudyList(boolean isLinked) {
    if (isLinked) {
      m_list = new LinkedList<String>();
    }
    else {
      m_list = new TreeSet<String>();
    }
  }

  public void add(String item) {
    m_list.add(item);
  }

  public void clear() {
    m_list.clear();
  }

  public boolean isEmpty() {
    return m_list.isEmpty();
  }

  public int size() {
    return m_list.size();
  }

  /**
   * Each item is followed by one newline in iteration order, so a TreeSet is written sorted; the
   * buffer is flushed, but the caller's writer is left open.
   */
  public void writeTo(Writer writer) throws IOException {
    BufferedWriter bufferedWriter = new BufferedWriter(writer);
    for (String item : m_list) {
      bufferedWriter.write(item);
      bufferedWriter.write("\n");
    }
    bufferedWriter.flush();
  }

  /**
   * readLine strips line terminators, so input A newline B newline adds A and B, and empty input
   * adds nothing; items are added to what is already held and the reader is not closed here.
   */
  public void readFrom(Reader reader) throws IOException {
    BufferedReader bufferedReader = new BufferedReader(reader);
    String item = null;
    while (null != (item = bufferedReader.readLine())) {
      m_list.add(item);
    }
  }

  public void writeTo(File file) throws IOException {
    // try-with-resources closes the file after writeTo has flushed; FileWriter uses the platform
    // default charset.
    try (FileWriter writer = new FileWriter(file)) {
      writeTo(writer);
    }
  }

  public void readFrom(File file) throws IOException {
    try (FileReader reader = new FileReader(file)) {
      readFrom(reader);
    }
  }

  // an implicit uion tool. An element present in 'our' or 'their' will
  // be present in 'our' after the function exits
  void mergeTo(StudyList theirs) {
    // A TreeSet is already sorted and unique, so addAll alone gives the union.
    if (m_list instanceof TreeSet) {
      ((TreeSet<String>) m_list).addAll(theirs.m_list);
    }
    else
      if (m_list instanceof List) {
        // Sorted merge for list backing: their elements are inserted through the ListIterator just
        // before the first larger element of ours and equal ones are skipped, so ours A C with
        // theirs B C D becomes A B C D.
        ListIterator<String> us = ((List<String>) m_list).listIterator();
        Iterator<String> them = theirs.m_list.iterator();

        String ourCurrent = null;
        String theirCurrent = null;
        boolean moreUs = us.hasNext();
        boolean moreThem = them.hasNext();

        if (moreUs) {
          ourCurrent = us.next();
        }
        if (moreThem) {
          theirCurrent = them.next();
        }

        while (moreUs && moreThem) {
          // Their element against ours: negative means theirs sorts first and must be inserted
          // here.
          int comp = theirCurrent.compareTo(ourCurrent);
          if (0 == comp) {
            // found same elements. Move on
            moreThem = them.hasNext();
            if (moreThem) {
              theirCurrent = them.next();
            }
            moreUs = us.hasNext();
            if (moreUs) {
              ourCurrent = us.next();
            }
          }
          else
            if (comp < 0) {
              // their lesser, insert. Otherwise moves on to next element in our
              // the iterator
              us.previous();// push it back again
              // previous() left the cursor before ourCurrent, so add puts their element just ahead
              // of it and next() returns ourCurrent again; with ourCurrent C and theirCurrent B, B
              // lands between A and C and the walk resumes at C.
              us.add(theirCurrent);
              us.next();

              moreThem = them.hasNext();
              if (moreThem) {
                theirCurrent = them.next();
              }
            }
            else {
              // out element cannot be present in their => no need to check
              moreUs = us.hasNext();
              if (moreUs) {
                ourCurrent = us.next();
              }
            }
        }
        
        // insert the remaining elements. We can assume that there is no "us"
        // here
        if (moreThem) {
          // What is left of theirs sorts after all of ours, so it is appended; theirCurrent was
          // already taken from the iterator and must go first. With ours empty from the start,
          // this copies all of theirs.
          m_list.add(theirCurrent);
          while (them.hasNext()) {
            m_list.add(them.next());
          }
        }
      }
      else {
        throw new UnsupportedOperationException();
      }
  }

  /**
   * Appends at the end with duplicates for a LinkedList; for a TreeSet the result is a sorted
   * union.
   */
  void appendTo(StudyList other) {
    m_list.addAll(other.m_list);
  }

  /**
   * Returns the elements of the list as a string
   */
  public String toString() {
    return Helper.toString(m_list);
  }

  /**
   * Iterator over the live collection; the test helpers use it to copy a TreeSet's sorted order
   * into a LinkedList.
   */
  protected Iterator<String> getIterator() {
    return m_list.iterator();
  }

  // an implicit intersection operation. After the call of the function
  // if an element was present in 'our' list it will be deleted if it was
  // not present in the list IN 'them'. An element is not present in 'their'
  // list if it is lesser than the first element. An element present in
  // 'their' list but not in 'our' list is not added to 'our' list.
  public static void prepareForProcess(StudyList ours, StudyList theirs) 
  {
    // Two-pointer walk comparing ours against theirs; both iterators must support remove. With
    // ours A C E G and theirs B C D F G H: A leaves ours, C leaves theirs, E leaves ours, G leaves
    // theirs, giving ours C G and theirs B D F H.
    Iterator<String> us = ours.m_list.iterator();
    Iterator<String> them = theirs.m_list.iterator();

    String ourCurrent = null;
    String theirCurrent = null;

    boolean moreUs = us.hasNext();
    boolean moreThem = them.hasNext();

    if (moreUs) {
      ourCurrent = us.next();
    }
    if (moreThem) {
      theirCurrent = them.next();
    }

    while (moreUs && moreThem) {
      int comp = ourCurrent.compareTo(theirCurrent);
      if (0 == comp) {

        them.remove();// have to remove this, to prevent processing it again
        // as it's alrdy in our list

        moreThem = them.hasNext();
        if (moreThem) {
          theirCurrent = them.next();
        }
        moreUs = us.hasNext();
        if (moreUs) {
          ourCurrent = us.next();
        }
      }
      else if (comp < 0) {
        // not present in their list, drop it from ours
        us.remove();
        moreUs = us.hasNext();
        if (moreUs) {
          ourCurrent = us.next();
        }
      }
      else {
        // Their smaller element has no match in ours, so it stays in theirs and only their
        // iterator moves on.
        moreThem = them.hasNext();
        if (moreThem) {
          theirCurrent = them.next();
        }
      }
    }

    // remove residual elements from our list
    while(moreUs){
      // While moreUs is true, ourCurrent is still unremoved; remove drops it and the next element
      // is fetched, until ours is empty past the last match.
      us.remove();
      moreUs = us.hasNext();
      if(moreUs){
        us.next();
      }
    }
    
  }

  static boolean testMerge(StudyList ours, StudyList theirs, String s)
      throws IOException {
    // mergeTo changes ours; its written form must equal the expected string exactly, newlines
    // included.
    ours.mergeTo(theirs);
    StringWriter out = new StringWriter();
    ours.writeTo(out);
    out.close();

    return out.toString().equals(s);
  }

  static boolean testMerge(String thatS, String otherS, String resultS)
      throws IOException {
    // Two checks: ours against a TreeSet theirs, then against a LinkedList filled in that
    // TreeSet's sorted order. Ours is read in string order, so corpus strings for ours must be
    // sorted; the second check runs only if the first passes.
    StudyList ourList = new StudyList(true);
    StudyList theirList = new StudyList(false);
    StudyList ourList2 = new StudyList(true);
    StudyList theirList2 = new StudyList(true);
    StringReader reader;

    reader = new StringReader(thatS);
    ourList.readFrom(reader);
    reader.close();

    reader = new StringReader(otherS);
    theirList.readFrom(reader);
    reader.close();

    reader = new StringReader(thatS);
    ourList2.readFrom(reader);
    reader.close();

    Iterator<String> iter = theirList.getIterator();
    while(iter.hasNext()){
      theirList2.add(iter.next());
    }
    
    return (testMerge(ourList, theirList, resultS) &&
            testMerge(ourList2, theirList2, resultS));
  }

  static boolean testProcess(StudyList ours, StudyList theirs,
      String resultOurs, String resultTheirs) throws IOException {
    StringWriter out, out2;
    String s1, s2;

    // Both lists are changed, so both written forms are compared with the expected strings.
    prepareForProcess(ours, theirs);

    out = new StringWriter();
    ours.writeTo(out);
    out.close();
    
    out2 = new StringWriter();
    theirs.writeTo(out2);
    out2.close();
    
    s1 = out.toString();
    s2 = out2.toString();

    return (s1.equals(resultOurs) && s2.equals(resultTheirs));
  }

  static boolean testProcess(String thatS, String otherS, String resultOurs,
      String resultTheirs) throws IOException {
    StudyList ourList = new StudyList(true);
    StudyList theirList = new StudyList(false);
    StudyList ourList2 = new StudyList(true);
    StudyList theirList2 = new StudyList(true);
    StringReader reader;

    reader = new StringReader(thatS);
    ourList.readFrom(reader);
    reader.close();

    reader = new StringReader(otherS);
    theirList.readFrom(reader);
    reader.close();

    reader = new StringReader(thatS);
    ourList2.readFrom(reader);
    reader.close();

    // This copy must be made before testProcess runs, since prepareForProcess removes the common
    // elements from theirList.
    Iterator<String> iter = theirList.getIterator();
    while(iter.hasNext()){
      theirList2.add(iter.next());
    }
    
    
    return (testProcess(ourList, theirList, resultOurs, resultTheirs) &&
            testProcess(ourList2, theirList2, resultOurs, resultTheirs));
  }

  public static boolean unitTest() throws IOException {
    int i;

    // Null rows, rows of the wrong length and null input strings are reported on standard error
    // and skipped; a failed check throws RuntimeException naming both inputs, otherwise true is
    // returned.
    for (i = 0; i < corpus.length; i++) {
      if (corpus[i] == null) {
        System.err
            .println("Bad Corpse data in line " + i + "; line cannot be null");
      }
      else
        if (corpus[i].length != 5) {
          System.err.println("Bad Corpse data in line " + i
              + "; there must be exactly 2 string list defined, currently it's "
              + corpus[i].length);
        }
        else {
          String thatS = corpus[i][0];
          String otherS = corpus[i][1];

          if ((thatS == null) || (otherS == null)) {
            System.err.println("Bad Corpse data in line " + i
                + "); string may not be null");
          }
          else {
            if (!testMerge(thatS, otherS, corpus[i][2])) {
              throw new RuntimeException("Merging {" + thatS + "} and {"
                  + otherS + "} failed");
            }
            
            if(!testProcess(thatS, otherS, corpus[i][3], corpus[i][4])){
              throw new RuntimeException("Processing {" + thatS + "} and {"
                  + otherS + "} failed");
            }
          }
        }
    }
    
    return true;
  }
}
