#!/usr/bin/env python3
"""Puts '//PENDING ' in front of the DI-hub lines that name a class not in the build, and takes it off
the others.  usage: pending_sync.py [REPO]   (REPO defaults to /work/main)

Hub files: Injector, AppComponent, the modules, their factory classes, ManyCamApplication, AppLoader.
A class is in the build when a file under src/main/java or stubs/java declares it, or it comes from a
library. Granularity: imports line by line; a member whose declaration names a missing class is
disabled whole; otherwise each statement in its body that names one is disabled.
"""
import os, re, sys, glob

REPO = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..')
MARK = '//PENDING '
HUB = ['app/di2/Injector.java', 'app/di2/AppComponent.java', 'app/di/AppModule.kt',
       'com/bravaren/manycam/account/AccountModule.java', 'di/providers/FactoryModule.java',
       'app/render2/RenderModule.java', 'app/effect/EffectRegistryFactory.java',
       'app/session/AppLoader.kt', 'com/bravaren/manycam/ManyCamApplication.java',
       'com/bravaren/manycam/ApplicationFieldSetters.java', 'app/preview2/SourceStorage.kt']
LIB = ('android.', 'androidx.', 'java.', 'javax.', 'kotlin.', 'kotlinx.', 'dagger.', 'io.reactivex.',
       'com.google.', 'org.json.', 'com.annimon.', 'com.bumptech.', 'org.jetbrains.')
DECL = re.compile(r'^(?:@\S+\s+)*(?:(?:public|private|protected|internal|abstract|final|open|sealed|data|'
                  r'enum|annotation|inner|static|value|fun)\s+)*(?:class|interface|object|enum|typealias)\s+(\w+)', re.M)


def declared(root):
    out = {}
    for f in glob.glob(os.path.join(REPO, root, '**', '*.*'), recursive=True):
        if not f.endswith(('.java', '.kt')):
            continue
        s = open(f, encoding='utf-8', errors='replace').read()
        m = re.search(r'^package\s+([\w.]+)', s, re.M)
        pkg = m.group(1) if m else ''
        names = set(DECL.findall(s))
        if f.endswith('.kt'):
            names.add(os.path.basename(f)[:-3] + 'Kt')
            m = re.search(r'@file:JvmName\("(\w+)"\)', s)
            if m:
                names.add(m.group(1))
        for n in names:
            out[pkg + '.' + n] = f
    return out


inbuild = set(declared('src/main/java')) | set(declared('stubs/java'))
pending = set(declared('src/pending/java'))


def ok(fqn):
    if fqn in inbuild or fqn.startswith(LIB):
        return True
    # nested class import (a.b.Outer.Inner)
    parts = fqn.split('.')
    for i in range(len(parts) - 1, 0, -1):
        if '.'.join(parts[:i]) in inbuild:
            return True
    return False


def code(line):
    t = line.strip()
    return t and not t.startswith(('//', '/*', '*', '*/'))


def strip_strings(line):
    line = re.sub(r'"(?:\\.|[^"\\])*"', '""', line)
    line = re.sub(r"'(?:\\.|[^'\\])'", "''", line)
    return line.split('//')[0]


def names_any(text, bad):
    return any(re.search(r'\b' + re.escape(b) + r'\b', text) for b in bad)


def sync(path, extra=frozenset()):
    lines = open(path, encoding='utf-8').read().split('\n')
    lines = [l[len(MARK):] if l.startswith(MARK) else l for l in lines]
    src = '\n'.join(lines)
    m = re.search(r'^package\s+([\w.]+)', src, re.M)
    pkg = m.group(1) if m else ''
    bad = set()
    off = [False] * len(lines)
    for i, l in enumerate(lines):
        m = re.match(r'\s*import\s+(?:static\s+)?([\w.]+?)(?:\.\*)?\s*;?\s*$', l)
        if m and not ok(m.group(1)):
            off[i] = True
            bad.add(m.group(1).split('.')[-1])
    # same-package classes that wait
    for fq in pending:
        if fq.rsplit('.', 1)[0] == pkg and fq not in inbuild:
            bad.add(fq.rsplit('.', 1)[1])
    # classes that wait, named with their package in the code
    bad |= {fq for fq in pending - inbuild if re.search(r'\b' + re.escape(fq) + r'\b', src)}
    bad |= set(extra)
    bad.discard(os.path.basename(path).rsplit('.', 1)[0])
    kotlin = path.endswith('.kt')

    def walk(a0, b0):
        """units (start, end) of statements/members between lines a0..b0 that share one brace level"""
        units, depth, paren, us = [], 0, 0, None
        for i in range(a0, b0 + 1):
            l = lines[i]
            if off[i] or not code(l) or re.match(r'\s*(import|package)\b', l):
                continue
            s = strip_strings(l)
            if us is None:
                us = i
            for ch in s:
                if ch == '{': depth += 1
                elif ch == '}': depth -= 1
                elif ch == '(': paren += 1
                elif ch == ')': paren -= 1
            st = s.strip()
            nxt = ''
            for j in range(i + 1, b0 + 1):
                if code(lines[j]):
                    nxt = lines[j].strip(); break
            if depth > 0 or paren > 0:
                continue
            if kotlin:
                ended = not st.endswith(('=', ',', '(', '.', '&&', '||', '->', ':')) and \
                    not nxt.startswith(('.', '?.', '?:', '=', ')', '{')) and not re.match(r'@[\w.]+(\(.*\))?$', st)
            else:
                ended = st.endswith((';', '}')) or (not st.startswith('@') and st.endswith(')') and nxt.startswith('{') is False and False)
                if re.match(r'@[\w.]+(\(.*\))?$', st):
                    ended = False
            if ended:
                units.append((us, i)); us = None
        if us is not None:
            units.append((us, b0))
        return units

    def body_range(a, b):
        """first line after the unit's opening brace .. last line before its closing brace"""
        for k in range(a, b + 1):
            if code(lines[k]) and '{' in strip_strings(lines[k]):
                return k + 1, b - 1
        return None

    def handle(a0, b0):
        for a, b in walk(a0, b0):
            text = '\n'.join(strip_strings(lines[k]) for k in range(a, b + 1) if code(lines[k]))
            if not names_any(text, bad):
                continue
            head = text.split('{')[0]
            is_type = re.search(r'\b(class|interface|object)\s+\w+', head)
            if is_type:
                # annotation lines of the type (one module per line), then its body
                for k in range(a, b + 1):
                    if code(lines[k]) and '{' in strip_strings(lines[k]):
                        break
                    if code(lines[k]) and lines[k].strip().endswith((',', '{', '})', '}')) and names_any(strip_strings(lines[k]), bad) and not re.search(r'\b(class|interface|object)\b', lines[k]):
                        off[k] = True
                br = body_range(a, b)
                if br: handle(*br)
                continue
            if names_any(head, bad) or '{' not in text:
                for k in range(a, b + 1):
                    if code(lines[k]): off[k] = True
                continue
            br = body_range(a, b)
            if br and br[0] <= br[1]:
                handle(*br)
            else:
                for k in range(a, b + 1):
                    if code(lines[k]): off[k] = True

    handle(0, len(lines) - 1)
    # fields whose declaration is disabled: statements that use them wait too
    while True:
        fields = set()
        for k, l in enumerate(lines):
            if off[k]:
                m = re.match(r'\s*(?:@\w+\s+)*(?:(?:private|protected|public|static|final|lateinit|var|val)\s+)*[\w.<>]+\s+(\w+)\s*;\s*$', l) \
                    or re.match(r'\s*(?:@\w+\s+)*(?:(?:private|lateinit|internal)\s+)*(?:var|val)\s+(\w+)\s*:', l)
                if m:
                    fields.add(m.group(1))
        if fields <= bad:
            break
        bad |= fields
        handle(0, len(lines) - 1)
    # types whose @Provides method waits: their injection sites in other hub files wait too
    global unprovided
    for k, l in enumerate(lines):
        if off[k] and l.strip().startswith('@Provides'):
            for j in range(k + 1, min(k + 12, len(lines))):
                t = lines[j]
                m = re.match(r'\s*(?:@\w+\s+)*(?:public\s+|static\s+)*([\w.<>]+)\s+\w+\s*\(', t) if not kotlin else None
                if m and m.group(1) not in ('return',):
                    unprovided.add(m.group(1).split('<')[0].split('.')[-1]); break
                m = re.search(r'\)\s*:\s*([\w.<>]+)\s*(\{|=)', t) if kotlin else None
                if m:
                    unprovided.add(m.group(1).split('<')[0].split('.')[-1]); break
    if any(l.strip().startswith('@Provides') for l in lines) and \
            not any(l.strip().startswith('@Provides') and not o for l, o in zip(lines, off)):
        unprovided.add(os.path.basename(path).rsplit('.', 1)[0])   # a module with no binding yet
    out = '\n'.join((MARK + l) if o else l for l, o in zip(lines, off))
    old = open(path, encoding='utf-8').read()
    if out != old:
        open(path, 'w', encoding='utf-8').write(out)
    return sum(off)


unprovided = set()
while True:
    before = set(unprovided)
    total = 0
    report = []
    for rel in HUB:
        p = os.path.join(REPO, 'src/main/java', rel)
        if os.path.exists(p):
            n = sync(p, before)
            total += n
            report.append(f'{rel}: {n} //PENDING lines')
    if unprovided <= before:
        break
print('\n'.join(report))
print(f'total //PENDING lines: {total}')
