package org.brarilio.tools.commons.pdfdistiller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;

/**
 * Обходит дерево COS-объектов документа.
 * <p/>
 * Представление документа является графом (а не деревом), поэтому обход всегда
 * использует набор посещённых (по идентичности) словарей/массивов. Структура обхода —
 * явный стек с дочерними узлами, которые записываются в обратном порядке,
 * что эквивалентно рекурсивному DFS слева направо.
 */
final class CosWalk {
  static void walk(COSBase base, Visitor visitor) {
    walk(base, Collections.newSetFromMap(new IdentityHashMap<>()), visitor);
  }

  static void walk(COSBase base, Set<COSBase> seen, Visitor visitor) {
    find(base, seen, cosBase -> {
      visitor.visit(cosBase);
      return false;
    });
  }

  interface Visitor {
    void visit(COSBase node);
  }

  /** Истина, если какой-либо достижимый словарь или массив удовлетворяет {@code test}. */
  static boolean find(COSBase base, Predicate<COSBase> test) {
    return find(base, Collections.newSetFromMap(new IdentityHashMap<>()), test);
  }

  /**
   * The seen set is shared across calls through walk(base, seen, visitor), so nodes already
   * visited in an earlier walk are skipped.
   */
  private static boolean find(COSBase base, Set<COSBase> seen, Predicate<COSBase> test) {
    final Deque<COSBase> stack = new ArrayDeque<>();
    push(stack, base);
    final List<COSBase> children = new ArrayList<>();
    while (!stack.isEmpty()) {
      final COSBase cb = stack.pop();
      // Разыменовываем COSObject и отсеиваем уже посещённые узлы,
      // чтобы циклы не обходились повторно.
      final COSBase co = cb instanceof COSObject ? ((COSObject) cb).getObject() : cb;
      // Only dictionaries and arrays are tested or expanded. A node whose reference resolves to
      // anything else is dropped.
      if (!(co instanceof COSDictionary) && !(co instanceof COSArray) || !seen.add(co)) {
        continue;
      }
      // The test runs before the children are expanded, so a match stops the walk without
      // descending into that node.
      if (test.test(co)) {
        return true;
      }
      children.clear();
      if (co instanceof COSArray) {
        for (final COSBase item : (COSArray) co) {
          children.add(item);
        }
      } else {
        final COSDictionary dic = (COSDictionary) co;
        // The keys are copied before iterating, which keeps the iteration independent of any
        // change to the dictionary during the walk.
        for (final COSName key : new ArrayList<>(dic.keySet())) {
          children.add(dic.getDictionaryObject(key));
        }
      }
      // Помещаем дочерние узлы в обратном порядке, чтобы первым обрабатывался
      // левый дочерний узел, — это воспроизводит рекурсивный DFS по порядку.
      for (int i = children.size() - 1; i >= 0; i--) {
        push(stack, children.get(i));
      }
    }
    return false;
  }

  /** Помещаем в стек только словари, массивы и ссылки; простые значения пропускаются. */
  private static void push(Deque<COSBase> stack, COSBase child) {
    if (child instanceof COSDictionary || child instanceof COSArray || child instanceof COSObject) {
      stack.push(child);
    }
  }

  private CosWalk() {
  }
}
