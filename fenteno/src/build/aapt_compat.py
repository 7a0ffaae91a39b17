"""Rewrites the forms of newer library resources that Debian's aapt (v1) rejects, in the copies under target/:
<id name=".."/> and a fraction dimen in values, <macro> (each @macro/x is replaced by its body), an attribute repeated in one
declare-styleable or given a format for a platform attribute, the API 31 attribute android:lStar in a styleable, and a forward @id/ reference in a layout.
Folders for API levels above the framework that aapt links against (29) are dropped: they name newer platform
resources."""
import pathlib, re, shutil, sys

root = pathlib.Path(sys.argv[1])
for folder in list(root.glob('*/*-v*')):
    level = re.search(r'-v(\d+)$', folder.name)
    if level and int(level.group(1)) > 29:
        shutil.rmtree(folder)
files = list(root.glob('*/values*/*.xml'))
macros = {}
for path in files:
    for name, body in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', path.read_text(encoding='utf-8'), re.S):
        macros[name] = body.strip()


def expand(text):
    while '@macro/' in text:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    return text


def dedupe_styleable(match):
    seen, out = set(), []
    for line in match.group(0).split('\n'):
        line = re.sub(r'<attr format="[^"]+" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', line)
        attr = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if attr and (attr.group(1) in seen or attr.group(1) == 'android:lStar'):
            continue
        if attr:
            seen.add(attr.group(1))
        out.append(line)
    return '\n'.join(out)


for path in root.glob('*/*/*.xml'):
    text = original = path.read_text(encoding='utf-8')
    if path.parent.name.startswith('values'):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
        text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)
    elif path.parent.name.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    text = expand(text)
    if text != original:
        path.write_text(text, encoding='utf-8')
